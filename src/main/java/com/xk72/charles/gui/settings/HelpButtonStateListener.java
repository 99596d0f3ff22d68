/*
 * Keeps the settings dialog's help button in step with the page being shown. On each change event,
 * the button is enabled only when the current panel offers help; if there is no current panel, the
 * button stays as it was.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class HelpButtonStateListener implements ChangeListener {
    private JButton helpButton;
    private SettingsDialog dialog;

    HelpButtonStateListener(SettingsDialog dialog, JButton helpButton) {
        this.dialog = dialog;
        this.helpButton = helpButton;
    }

    public final void stateChanged(ChangeEvent changeEvent) {
        SettingsPanel p;
        if ((p = dialog.getCurrentPanel()) != null) {
            helpButton.setEnabled(p.getHelp() != null);
        }
    }
}
