package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;

import javax.swing.JPopupMenu;

/**
 * The toolbar's settings popup: the settings dialogs of the main window.
 */
public class SettingsMenu extends JPopupMenu {

    public SettingsMenu(CharlesFrame frame) {
        add(frame.proxySettingsAction);
        add(frame.recordingSettingsAction);
        add(frame.sslSettingsAction);
        add(frame.accessControlSettingsAction);
        add(frame.externalProxySettingsAction);
        addSeparator();
        add(frame.preferencesAction);
    }
}
