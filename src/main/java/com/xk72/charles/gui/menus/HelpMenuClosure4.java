package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.frames.RegisterFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the registration dialog; the entered name and key are checked by LicenseUtil.
 */
final class HelpMenuClosure4 extends AbstractAction {
    private final HelpMenu menu;
    private final CharlesFrame frame;

    HelpMenuClosure4(HelpMenu menu, String name, CharlesFrame frame) {
        super(name);
        this.menu = menu;
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new RegisterFrame(frame).setVisible(true);
    }
}
