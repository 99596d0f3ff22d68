/*
 * Builds newline-separated URLs for model nodes and puts them on the system clipboard as plain
 * text. The public constructor fixes a single node, while the protected constructor and the static
 * appendURLs let subclasses supply their own name and several nodes.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;

/**
 * Copies the URL of one node (a host, path or transaction) to the clipboard.
 */
public class CopyURLAction extends AbstractAction
{
    /**
     * Not final because it is assigned after delegating to the name-only constructor; it stays
     * null when a subclass uses that constructor.
     */
    private ModelNode node;

    public CopyURLAction(ModelNode node)
    {
        this("Copy URL");
        this.node = node;
    }

    protected CopyURLAction(String name)
    {
        super(name);
    }

    public void actionPerformed(ActionEvent ev)
    {
        final StringBuffer buffer = new StringBuffer();
        appendURLs(new ModelNode[]{node}, buffer);
        final StringSelection stringSelection = new StringSelection(buffer.toString());
        // The selection is also passed as the clipboard owner, which StringSelection supports by
        // implementing ClipboardOwner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
    }

    /**
     * One URL a line; a node whose URL cannot be formed is left out.
     */
    protected static void appendURLs(ModelNode[] nodes, StringBuffer buffer)
    {
        for (ModelNode node : nodes)
        {
            try
            {
                // The separator is written before the node's URL is tried, so it depends only on
                // whether the buffer already holds text.
                if (buffer.length() > 0)
                    buffer.append('\n');
                if (node instanceof Transaction)
                    buffer.append(((Transaction) node).toURL());
                else if (node instanceof Path)
                    buffer.append(((Path) node).toURL());
            }
            catch (MalformedURLException e)
            {
                /* ignore */
            }
        }
    }
}
