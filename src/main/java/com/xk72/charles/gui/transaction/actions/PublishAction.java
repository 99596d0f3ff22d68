/*
 * Publishes the selected nodes by handing them to a new GistPublisher and calling publish. A null
 * node array makes the action do nothing.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.publish.GistPublisher;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class PublishAction extends AbstractAction
{
    private final ModelNode[] nodes;

    public PublishAction(ModelNode[] nodes)
    {
        super("Publish Gist");
        this.nodes = nodes;
    }

    public PublishAction(ModelNode node)
    {
        // Wrapping always gives a non-null array, even for a null node, so the null check in
        // actionPerformed does not apply here.
        this(new ModelNode[]{node});
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        if (nodes != null)
        {
            new GistPublisher(nodes).publish();
        }
    }

}
