package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.ThrottleSettingsPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the throttle settings over the main window.
 */
final class ThrottleSettingsAction extends AbstractAction {
    private final ProxyMenu menu;
    private final CharlesFrame frame;

    ThrottleSettingsAction(ProxyMenu menu, String name, CharlesFrame frame) {
        super(name);
        this.menu = menu;
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new SettingsDialog(frame, "Throttle Settings", new ThrottleSettingsPanel()).setVisible(true);
    }
}
