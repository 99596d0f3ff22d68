/*
 * Ends the Java process with exit status 0 as soon as the window this listener watches has closed.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class SettingsDialogCloseListener extends WindowAdapter {

    private SettingsPanel panel;

    SettingsDialogCloseListener(SettingsPanel panel) {
    }

    @Override
    public final void windowClosed(WindowEvent e) {
        System.exit(0);
    }
}
