/*
 * Saves the settings dialog when an action fires, by calling save with false. SettingsDialog
 * decides what that flag selects.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsSaveListener implements ActionListener {

    private SettingsDialog dialog;

    SettingsSaveListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        this.dialog.save(false);
    }
}
