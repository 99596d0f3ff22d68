package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;

/**
 * Closes the session frame, unless the close is vetoed.
 */
class CloseSessionAction extends AbstractAction {

    final AbstractSessionFrame frame;

    CloseSessionAction(AbstractSessionFrame frame) {
        super("Close Session");
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // A listener may veto the close. The veto is caught below, and the action then does
            // nothing.
            frame.setClosed(true);
        } catch (PropertyVetoException ex) {
            // the close was refused; the session stays open
        }
    }
}
