package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * View menu item that shows the Structure tab.
 */
class ShowStructureTabAction extends AbstractAction {

    final AbstractSessionFrame frame;

    ShowStructureTabAction(AbstractSessionFrame frame, String title) {
        super(title);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Index 0 must stay the Structure tab in navTabs, or this item shows another tab.
        frame.navTabs.setSelectedIndex(0);
    }
}
