/*
 * Copies the notes text area's whole text into the panel's current transaction on every insert,
 * remove or attribute change, so notes are stored as they are typed.
 */
package com.xk72.charles.gui.transaction;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class NotesDocumentListener
    implements DocumentListener
{

    NotesDocumentListener(NotesPanel notespanel)
    {
        owner = notespanel;
    }

    @Override
    public final void changedUpdate(DocumentEvent documentevent)
    {
        updateNotes();
    }

    @Override
    public final void insertUpdate(DocumentEvent documentevent)
    {
        updateNotes();
    }

    @Override
    public final void removeUpdate(DocumentEvent documentevent)
    {
        updateNotes();
    }

    private void updateNotes()
    {
        // Nothing is written while the panel holds no transaction, for example after clear.
        if(owner.transaction != null)
            owner.transaction.setNotes(owner.textArea.getText());
    }

    private NotesPanel owner;
}
