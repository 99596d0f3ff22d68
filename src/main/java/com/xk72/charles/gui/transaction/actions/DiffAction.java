/*
 * Opens a comparison view of the selected nodes inside the session window that holds them. It
 * walks up from the first node to its Session, and asks the main window for that session's frame.
 * It then replaces the frame's current view with a new diff view given all the nodes.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.diff.TransactionDiffViewFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DiffAction extends AbstractAction
{
    private final ModelNode[] nodes;

    public DiffAction(ModelNode[] nodes)
    {
        super("Compare");
        this.nodes = nodes;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        final CharlesFrame frame = CharlesFrame.getMainFrame();

        // All nodes are assumed to be in the first node's session.
        final Session session = findSession(nodes[0]);
        final SessionFrame sessionFrame = frame.findSessionFrame(session);
        // If no frame is found for the session, the action does nothing.
        if (sessionFrame != null)
        {
            final TransactionDiffViewFrame diffView = new TransactionDiffViewFrame(sessionFrame);
            diffView.setContent(nodes);
            sessionFrame.setCurrentViewPanel(diffView);
        }
    }

    private static Session findSession(ModelNode node)
    {
        // Returns the nearest Session, which may be the node itself, or null once the walk passes
        // the root.
        while (node != null)
        {
            if (node instanceof Session)
                return (Session)node;
            node = node.getParent();
        }
        return null;
    }

}
