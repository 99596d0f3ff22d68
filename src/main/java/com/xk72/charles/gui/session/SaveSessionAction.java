package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Saves the session to its file, asking for one first when it has none.
 */
class SaveSessionAction extends AbstractAction {

    final AbstractSessionFrame frame;

    SaveSessionAction(AbstractSessionFrame frame) {
        super("Save Session");
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Delegates to the static saveSession for this frame, which decides whether a file must be
        // asked for.
        AbstractSessionFrame.saveSession(frame, false);
    }
}
