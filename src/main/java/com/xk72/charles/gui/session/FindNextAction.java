package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Selects the next hit of the last search.
 */
class FindNextAction extends AbstractAction {

    final AbstractSessionFrame frame;

    FindNextAction(AbstractSessionFrame frame) {
        super("Find Next");
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Delegates to the frame's find dialog, which decides which hit comes next.
        frame.findDialog.findNext();
    }
}
