/*
 * Each time a popup menu is requested, builds a new SettingsMenu for the frame given at
 * construction.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.menus.SettingsMenu;

import javax.swing.JPopupMenu;

final class SettingsMenuProvider implements PopupMenuProvider {
    private CharlesFrame frame;
    private SessionPane owner;

    SettingsMenuProvider(SessionPane sessionPane, CharlesFrame charlesFrame) {
        this.frame = charlesFrame;
    }

    @Override
    public final JPopupMenu buildPopupMenu() {
        return new SettingsMenu(this.frame);
    }
}
