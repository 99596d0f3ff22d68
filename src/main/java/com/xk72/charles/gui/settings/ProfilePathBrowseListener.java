/*
 * Lets the user pick a Firefox profile folder. It opens a directory-only chooser starting at the
 * path already typed in the Firefox panel. If the user approves a choice, the absolute path is
 * written back into that field and updateForm is called so the rest of the form can react.
 * Cancelling leaves the field and the form unchanged.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

final class ProfilePathBrowseListener implements ActionListener {
    private ProxySettingsPanel parentPanel;
    private ProxySettingsPanel.MozillaFirefoxPanel firefoxPanel;

    ProfilePathBrowseListener(ProxySettingsPanel.MozillaFirefoxPanel firefoxPanel, ProxySettingsPanel parentPanel) {
        this.firefoxPanel = firefoxPanel;
    }

    public final void actionPerformed(ActionEvent actionEvent) {
        // The chooser starts from whatever path text the field currently holds.
        JFileChooser fileChooser = new JFileChooser(firefoxPanel.profilePath.getText());
        fileChooser.setDialogTitle("Choose the Mozilla Firefox profiles directory or a specific profile");
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int choice = fileChooser.showOpenDialog(firefoxPanel);
        if (choice == JFileChooser.APPROVE_OPTION) {
            firefoxPanel.profilePath.setText(fileChooser.getSelectedFile().getAbsolutePath());
            // Refreshes the form only after the new path is set, so it sees the updated value.
            firefoxPanel.updateForm();
        }
    }
}
