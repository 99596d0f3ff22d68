/*
 * Shows or hides a panel (the import/export controls, by the type checked) whenever the settings
 * dialog reports a change, depending on whether the dialog's current page is an ImportExportPanel.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SettingsPanelVisibilityListener implements ChangeListener {
    private JPanel  visibilityPanel;
    private SettingsDialog settingsDialog;

    SettingsPanelVisibilityListener(SettingsDialog settingsDialog, JPanel visibilityPanel) {
        this.settingsDialog = settingsDialog;
        this.visibilityPanel = visibilityPanel;
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        SettingsPanel panel = settingsDialog.getCurrentPanel();
        // A null current page fails the instanceof test, so the panel is hidden in that case.
        visibilityPanel.setVisible(panel instanceof ImportExportPanel);
    }
}
