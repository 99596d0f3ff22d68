/*
 * Shows and edits the notes of one transaction in a styled, scrolling text area. A
 * NotesDocumentListener writes each edit back to the transaction held in the package-visible
 * field.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public final class NotesPanel
    implements ModelNodeView
{

    public NotesPanel()
    {
        textArea = new JTextArea();
        textArea.getDocument().addDocumentListener(new NotesDocumentListener(this));
        textArea.setBorder(new EmptyBorder(5, 5, 5, 5));
        UIUtils.styleTextComponent(textArea);
        scrollPane = new JScrollPane(textArea);
        scrollPane.putClientProperty(ModelNodeView.CLIENT_PROPERTY, this);
    }

    @Override
    public final Component getComponent()
    {
        return scrollPane;
    }

    @Override
    public final void setNodes(ModelNode amodelnode[])
    {
        // Only the first node is used; it must be a Transaction, and an empty array throws. The
        // transaction is set before setText, so the events setText fires end by writing the same
        // notes back to it.
        transaction = (Transaction)amodelnode[0];
        textArea.setText(transaction.getNotes());
    }

    @Override
    public final void clear()
    {
        // Dropping the transaction first stops the emptying setText from wiping the previous
        // transaction's notes.
        transaction = null;
        textArea.setText("");
    }

    @Override
    public final String getTitle()
    {
        return "Notes";
    }

    @Override
    public final boolean canShow()
    {
        return true;
    }

    final JTextArea textArea;
    Transaction transaction;
    private final JComponent scrollPane;
}
