package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.GistIntegrationSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the gist publishing settings over the main window.
 */
final class PublishGistSettingsAction extends AbstractAction {
    private final ToolsMenu menu;
    private final CharlesFrame frame;

    PublishGistSettingsAction(ToolsMenu menu, String name, CharlesFrame frame) {
        super(name);
        this.menu = menu;
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new SettingsDialog(frame, "Publish Gist Settings", new GistIntegrationSettingsPanel()).setVisible(true);
    }
}
