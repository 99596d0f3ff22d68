/*
 * Copies the URLs of the transactions under the given nodes to the system clipboard as one string.
 * It first gathers the nodes into a TransactionCollection, then writes the result into a buffer
 * through the inherited appendURLs.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TransactionCollection;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

public class CopyURLsAction extends CopyURLAction
{
    private final ModelNode[] nodes;

    public CopyURLsAction(ModelNode[] nodes)
    {
        super("Copy URLs");
        this.nodes = nodes;
    }

    public CopyURLsAction(ModelNode node)
    {
        this(new ModelNode[]{node});
    }

    public void actionPerformed(ActionEvent ev)
    {
        final StringBuffer buffer = new StringBuffer();
        final TransactionCollection collector = new TransactionCollection();
        collector.addNodes(nodes);
        // The collected transactions are turned into a ModelNode array to match the parameter type
        // of appendURLs.
        appendURLs(collector.getTransactions().toArray(new ModelNode[collector.getTransactions().size()]), buffer);
        final StringSelection stringSelection = new StringSelection(buffer.toString());
        // The selection is also passed as its own clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
    }

}
