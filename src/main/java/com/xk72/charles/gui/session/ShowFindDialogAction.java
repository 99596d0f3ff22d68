package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the find dialog of this session.
 */
class ShowFindDialogAction extends AbstractAction {

    final AbstractSessionFrame frame;

    ShowFindDialogAction(AbstractSessionFrame frame) {
        super("Find…");
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The same frame dialog serves Find Next and Find Previous, so they act on what is
        // searched here.
        frame.findDialog.setVisible(true);
    }
}
