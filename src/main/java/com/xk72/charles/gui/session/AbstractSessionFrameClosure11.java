package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the find dialog of this session.
 */
class AbstractSessionFrameClosure11 extends AbstractAction {

    final AbstractSessionFrame frame;

    AbstractSessionFrameClosure11(AbstractSessionFrame frame) {
        super("Find…");
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.findDialog.setVisible(true);
    }
}
