/*
 * Opens a compose of an existing transaction by wrapping it in an EditableTransaction, marking
 * that copy with a Select property and adding it to the session that owns the original.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.session.actions.AbstractComposeAction;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

/**
 * Starts a compose from a copy of an existing transaction: its request line, headers and body can
 * then be edited and sent again.
 */
public class TransactionComposeAction extends AbstractComposeAction
{
    private final Transaction transaction;

    public TransactionComposeAction(Transaction transaction)
    {
        super("Compose", findSession(transaction));
        this.transaction = transaction;
    }

    /**
     * Walks parent links up from the node until it reaches a Session, returning null if the node
     * is null or the chain ends first.
     */
    private static Session findSession(ModelNode node)
    {
        while (node != null && !(node instanceof Session))
            node = node.getParent();
        return (Session)node;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        // The session is looked up again when the action fires, so a transaction that is then
        // under no session does nothing.
        final Session session = findSession(transaction);
        if (session != null)
        {
            final EditableTransaction editableTransaction = new EditableTransaction(transaction);
            editableTransaction.putProperty("Select", Boolean.TRUE);
            session.addEditableTransaction(editableTransaction);
        }
    }
}
