package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.ProfilesDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the profiles dialog over the main window.
 */
final class ProfilesAction extends AbstractAction {
    private final ToolsMenu menu;
    private final CharlesFrame frame;

    ProfilesAction(ToolsMenu menu, String name, CharlesFrame frame) {
        super(name);
        this.menu = menu;
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new ProfilesDialog(frame, "Profiles");
    }
}
