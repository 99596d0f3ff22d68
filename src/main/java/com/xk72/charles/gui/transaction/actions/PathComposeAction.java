/*
 * Opens a compose request for a path node. The owning Session is found when the action is built.
 * When the action fires, it composes a GET to the path's URL with the protocol version of a
 * transaction found under the path, if there is one.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.session.actions.AbstractComposeAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.util.List;
import java.util.ListIterator;

public class PathComposeAction extends AbstractComposeAction
{
    private Path path;

    public PathComposeAction(Path path)
    {
        super("Compose", findSession(path));
        this.path = path;
    }

    private static Session findSession(ModelNode node)
    {
        // Walks up the parents until it reaches a Session, so the path must sit under one.
        while (!(node instanceof Session))
            node = node.getParent();
        return (Session)node;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        try
        {
            final Transaction transaction = findTransaction(path);
            // With no transaction anywhere under the path, the protocol version is passed as null.
            // A URL that cannot be formed makes the action do nothing, with no message.
            compose(path.toURL(), "GET", null, transaction == null ? null : transaction.getProtocolVersion());
        }
        catch (MalformedURLException e)
        {
            /* ignore */
        }
    }

    private Transaction findTransaction(Path node)
    {
        final List children = node.getChildren();

        // Direct children are searched from last to first, so the last-listed transaction at this
        // level wins over any deeper one. For example, children [T1, P, T2] return T2 without
        // entering P.
        ListIterator iterator = children.listIterator(children.size());
        while (iterator.hasPrevious())
        {
            final ModelNode modelNode = (ModelNode)iterator.previous();
            if (modelNode instanceof Transaction)
                return (Transaction)modelNode;
        }

        // Child paths are searched only when no direct child is a transaction. They are also taken
        // from the end, and the search recurses depth-first.
        iterator = children.listIterator(children.size());
        while (iterator.hasPrevious())
        {
            final ModelNode modelNode = (ModelNode)iterator.previous();
            Transaction transaction;
            if (modelNode instanceof Path && (transaction = findTransaction((Path)modelNode)) != null)
            {
                return transaction;
            }
        }

        return null;
    }

}
