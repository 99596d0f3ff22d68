/*
 * Editable body view that writes the edited text back to the transaction on commit only if the
 * document changed since the view was built. buildView records the transaction and row, attaches
 * documentListener to the editor pane's document and clears the flag. setActive writes back when
 * the flag is set, then detaches the listener. buildView must come before setActive for anything
 * to be written.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.gen.StatefulViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public final class DirtyTrackingEditor extends StatefulViewer {

	private final DocumentListener documentListener;
	private Transaction transaction;
	private int rowIndex;
	/**
	 * Cleared on every buildView and set by either markChanged; volatile so a write from another
	 * thread is seen by setActive.
	 */
	volatile boolean changed = false;
	
	public DirtyTrackingEditor() {
		super(true);
		documentListener = new EditorDocumentListener(this);
	}
	
	private void markChanged() { changed = true; }

	@Override
	public final boolean acceptsTransaction(Transaction transaction, int row) { return true; }

	@Override
	protected final String getBodyText(final Transaction transaction, final int row) {
		String text = super.getBodyText(transaction, row);
		// A null body becomes empty text, so the editor pane always receives a string.
		return text == null ? "" : text;
	}

	@Override
	protected final ViewResult buildView(final Transaction transaction, final int row) {
		this.transaction = transaction;
		this.rowIndex = row;		
		final ViewResult registry = super.buildView(transaction, row);
		final Document document = viewer.getEditorPane().getDocument();
		document.addDocumentListener(documentListener);
		// Cleared after the listener is attached so a flag left from the previous view cannot
		// trigger a write-back.
		changed = false;
		return registry;
	}

	@Override
	public final boolean setActive(final boolean verify) {
		// A refused commit returns before writing and leaves the listener attached.
		if (!super.setActive(verify))
			return false;
		if (transaction != null && changed) {
			final String text = viewer.getEditorPane().getText();
			setBodyText(transaction, rowIndex, text);
		}
		// Detached after every successful commit; the next buildView attaches it again.
		viewer.getEditorPane().getDocument().removeDocumentListener(documentListener);
		return true;
	}

	/**
	 * Static package-level entry so helper classes in this package can flag an editor as changed.
	 */
	static void markChanged(DirtyTrackingEditor editor) {
		editor.changed = true;
	}

}
