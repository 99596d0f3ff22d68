package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Saves the session to a file chosen by the user.
 */
class SaveSessionAsAction extends AbstractAction {

    final AbstractSessionFrame frame;

    SaveSessionAsAction(AbstractSessionFrame frame) {
        super("Save Session As…");
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Delegates to the static saveSessionAs for this frame with the flag true; the file is
        // chosen there.
        AbstractSessionFrame.saveSessionAs(frame, true);
    }
}
