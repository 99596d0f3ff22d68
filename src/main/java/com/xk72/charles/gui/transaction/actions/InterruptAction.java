/*
 * Cancels a transaction by marking its connection guard as closing. The action is ignored when the
 * transaction is null or has no guard.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.ConnectionGuard;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class InterruptAction extends AbstractAction
{
    private final Transaction transaction;

    public InterruptAction(Transaction transaction)
    {
        super("Cancel");
        this.transaction = transaction;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (transaction != null)
        {
            final ConnectionGuard interruptableChannel = transaction.getInterruptableChannel();
            if (interruptableChannel != null)
                interruptableChannel.markClosing();
        }
    }

}
