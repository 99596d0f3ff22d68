/*
 * Opens a directory-only file chooser when a settings-panel button fires. The chooser starts in
 * the directory currently typed in the panel's path field, and if the user approves, the chosen
 * directory's absolute path is written back into that field.
 */
package com.xk72.charles.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

final class AutoSaveBrowseListener implements ActionListener {
    private AutoSaveTool.MySettingsPanel settingsPanel;
    private AutoSaveTool tool;

    AutoSaveBrowseListener(AutoSaveTool.MySettingsPanel settingsPanel, AutoSaveTool tool) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        final JFileChooser fileChooser = new JFileChooser(settingsPanel.tfPath.getText());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final int result = fileChooser.showOpenDialog(settingsPanel);
        // Cancelling or closing the dialog leaves the path field as it was.
        if (result == JFileChooser.APPROVE_OPTION) {
            settingsPanel.tfPath.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

}
