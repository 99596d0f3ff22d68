package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Selects the previous hit of the last search.
 */
class FindPreviousAction extends AbstractAction {

    final AbstractSessionFrame frame;

    FindPreviousAction(AbstractSessionFrame frame) {
        super("Find Previous");
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Delegates to the frame's find dialog, which decides which hit comes before.
        frame.findDialog.findPrevious();
    }
}
