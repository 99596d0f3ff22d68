/*
 * Lets the user pick a file or a directory as the root of a local mapping. A button action opens a
 * preconfigured chooser that accepts either kind, and if the user approves, the selected path is
 * written into the form panel's localPath field.
 */
package com.xk72.charles.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

final class MapLocalBrowseListener implements ActionListener {
    private MapLocalTool.MapLocalFormPanel localPath;

    MapLocalBrowseListener(final MapLocalTool.MapLocalFormPanel mapLocalFormPanel) {
        this.localPath = mapLocalFormPanel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final JFileChooser fileChooser = com.xk72.charles.gui.lib.FileChooserUtil.configuredFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setDialogTitle("Select a file or directory for the root of the mapping");
        fileChooser.setApproveButtonText("Select");

        final int result = fileChooser.showOpenDialog(localPath);
        if (result == JFileChooser.APPROVE_OPTION) {
            final File file = fileChooser.getSelectedFile();
            // getPath keeps the path in the form the chooser returns it, without converting it to
            // an absolute path.
            localPath.localPath.setText(file.getPath());
        }
    }
}
