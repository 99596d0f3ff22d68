/*
 * Repeats the selected nodes by creating a TransactionRepeater for them and calling execute each
 * time the action fires. A null node array does nothing.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.repeat.TransactionRepeater;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RepeatAction extends AbstractAction
{
    private final ModelNode[] nodes;

    public RepeatAction(ModelNode[] nodes)
    {
        super("Repeat");
        this.nodes = nodes;
    }

    public RepeatAction(ModelNode node)
    {
        this(new ModelNode[]{node});
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        if (nodes != null)
        {
            // A new repeater is built for each trigger, so repeated clicks never share one.
            new TransactionRepeater(nodes).execute();
        }
    }

}
