/*
 * Opens a help dialog for the settings panel that is currently showing, titled with the panel's
 * title followed by " Help". When the panel has no help text, it shows a fixed message instead.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.HelpJDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsHelpListener implements ActionListener {

    private SettingsDialog dialog;

    SettingsHelpListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        SettingsPanel currentPanel = this.dialog.getCurrentPanel();
        String help = currentPanel.getHelp();
        // Null and empty text are both treated as having no help, so the dialog body is never
        // blank.
        if (help == null || help.length() == 0) {
            help = "No help is available.";
        }
        HelpJDialog helpDialog = new HelpJDialog(this.dialog, currentPanel.getTitle() + " Help");
        helpDialog.setBody(help);
        helpDialog.setVisible(true);
    }
}
