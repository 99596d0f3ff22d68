package com.xk72.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens web pages and files with the desktop's default applications. Failures, including a desktop
 * that cannot do it, are logged and not thrown.
 */
public final class BrowserLauncher {
    private static final Logger LOG = Logger.getLogger("com.xk72.util.BrowserLauncher");

    private BrowserLauncher() {
    }

    public static void openURL(String url) {
        try {
            // A bad URI, a headless or unsupported desktop, and a failed launch all land in the
            // catch below.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to open " + url + ": " + e, e);
        }
    }

    public static void openFile(File file) {
        try {
            // A missing file or an unsupported desktop lands in the catch below, like every other
            // failure.
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to open " + file + ": " + e, e);
        }
    }
}
