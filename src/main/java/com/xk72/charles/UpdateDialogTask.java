/*
 * Shows a three-button dialog for a newly released version and acts on the choice: Download opens
 * a download page in the browser, Ignore records the version as warned and saves the
 * configuration, and Not Yet or closing the dialog does nothing.
 */
package com.xk72.charles;

import com.xk72.util.BrowserLauncher;

import javax.swing.JOptionPane;

final class UpdateDialogTask implements Runnable {

    private String version;

    UpdateDialogTask(String version) {
        this.version = version;
    }

    @Override
    public final void run() {
        int choice = CharlesContext.getInstance().options("New Charles Proxy Version", "Charles v" + version + " has been released.\nWould you like to go to the website to download it now?", "New Charles Proxy version available", JOptionPane.YES_NO_CANCEL_OPTION, new String[]{"Download", "Not Yet", "Ignore"}, "Download");
        // YES_OPTION is index 0 of the option array, the Download button.
        if (choice == JOptionPane.YES_OPTION) {
            // A version string containing "b" picks the beta download page; for example "4.6b2"
            // goes to the beta page and "4.6.1" to the regular one.
            if (version.indexOf("b") == -1) {
                BrowserLauncher.openURL("https://www.vendor.example/download/");
            } else {
                BrowserLauncher.openURL("https://www.vendor.example/download/beta/");
            }
        } else if (choice == 2) {
            CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("charles.update." + version, true);
            CharlesContext.getInstance().saveConfig();
        }
    }
}
