/*
 * Runs a version check as a background task and shows its outcome on the Swing event thread. An
 * automatic check skips the update notice when the user has already been warned about that
 * version, while a manual check always shows it. The no-update message appears only for manual
 * checks.
 */
package com.xk72.charles;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import com.renleto.util.BackgroundTasks;

public final class UpdateChecker {
    static final Logger logger = Logger.getLogger("com.xk72.charles.gui.UpdateChecker");

    private static final String downloadUrl = "https://www.vendor.example/download/";
    private static final String betaDownloadUrl = "https://www.vendor.example/download/beta/";
    private static final String latestAutoUrl = "https://www.vendor.example/latest-auto.do";
    private static final String latestUrl = "https://www.vendor.example/latest.do";
    private static final String updateQueryFormat = "v={0}&jv={1}&jvn={2}&os={3}&osv={4}&int={5}";

    private static final String alreadyWarnedPrefix = "charles.update.";

    public static void checkForUpdates(boolean manualCheck) {
        // Returns right after submitting; the check itself runs as a background task.
        BackgroundTasks.submit(new VersionCheckTask(manualCheck));
    }

    static void showUpdateNotice(String version, boolean manualCheck) {
        // If they've already warned them, and this isn't a manual request to check for updates, bail
        if (!manualCheck && CharlesContext.getInstance().getConfiguration()
                .getUserInterfaceConfiguration().alreadyWarned("charles.update." + version)) {
            return;
        }

        // The dialog is queued to the Swing event thread, where Swing components are meant to be
        // built and shown.
        SwingUtilities.invokeLater(new UpdateDialogTask(version));
    }

    static void showUpdateUnavailable(boolean manualCheck) {
        if (manualCheck) {
            SwingUtilities.invokeLater(new LatestVersionNotifier());
        }
    }


}
