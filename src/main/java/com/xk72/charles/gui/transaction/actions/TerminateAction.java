/*
 * Closes the ConnectionGuard that the transaction exposes through getInterruptableChannel. When
 * there is no transaction or no channel, the action does nothing.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.ConnectionGuard;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TerminateAction extends AbstractAction {
    private final Transaction transaction;

//---------------------------------------------------------------------
    public TerminateAction(Transaction transaction) {
        super("Terminate");
        this.transaction = transaction;
    }

//---------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        if (transaction != null) {
            ConnectionGuard channel = transaction.getInterruptableChannel();

            // getInterruptableChannel can return null, and this check keeps the action from
            // failing in that case.
            if (channel != null) {
                channel.close();
            }
        }
    }
}
