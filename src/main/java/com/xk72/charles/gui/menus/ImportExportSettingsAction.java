package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.ImportExportDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the settings import/export dialog over the main window.
 */
final class ImportExportSettingsAction extends AbstractAction {
    private final ToolsMenu menu;
    private final CharlesFrame frame;

    ImportExportSettingsAction(ToolsMenu menu, String name, CharlesFrame frame) {
        super(name);
        this.menu = menu;
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new ImportExportDialog(frame, "Import/Export Settings").setVisible(true);
    }
}
