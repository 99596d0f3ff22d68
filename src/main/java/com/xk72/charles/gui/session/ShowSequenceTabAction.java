package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * View menu item that shows the Sequence tab.
 */
class ShowSequenceTabAction extends AbstractAction {

    final AbstractSessionFrame frame;

    ShowSequenceTabAction(AbstractSessionFrame frame, String title) {
        super(title);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Index 1 must stay the Sequence tab in navTabs, or this item shows another tab.
        frame.navTabs.setSelectedIndex(1);
    }
}
