package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.gen.StatefulViewer;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;
import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Text editor that writes the body back only when the document changed since the last display.
 */
public final class DirtyTrackingEditor extends StatefulViewer {

	private final DocumentListener documentListener;
	private Transaction transaction;
	private int rowIndex;
	/**
	 * Volatile, since document callbacks set the flag that commitEdits reads.
	 */
	volatile boolean changed = false;
	
	public DirtyTrackingEditor() {
		super(true);
		documentListener = new GitHubSettingsPanel(this);
	}
	
	private void markChanged() { changed = true; }

	@Override
	protected final boolean isEditable(Transaction transaction, int row) { return true; }

	@Override
	protected final String getBodyText(final Transaction transaction, final int row) {
		String text = super.getBodyText(transaction, row);
		return text == null ? "" : text;
	}

	@Override
	public final MacOSIntegrationRegistry display(final Transaction transaction, final int row) {
		this.transaction = transaction;
		this.rowIndex = row;		
		final MacOSIntegrationRegistry registry = super.display(transaction, row);
		final Document document = viewer.getTextComponent().getDocument();
		// The listener is attached on each display and detached in commitEdits, so displaying
		// twice without a commit adds it twice.
		document.addDocumentListener(documentListener);
		// The flag is cleared after super.display loads the text, so the initial load never counts
		// as an edit.
		changed = false;
		return registry;
	}

	@Override
	public final boolean commitEdits(final boolean verify) {
		if (!super.commitEdits(verify))
			return false;
		// An unchanged body is not rewritten.
		if (transaction != null && changed) {
			final String text = viewer.getTextComponent().getText();
			setBodyText(transaction, rowIndex, text);
		}
		// The listener is removed only on a successful commit; a vetoed commit returns before this
		// point and leaves it attached.
		viewer.getTextComponent().getDocument().removeDocumentListener(documentListener);
		return true;
	}

	static void access$000(DirtyTrackingEditor editor) {
		editor.changed = true;
	}

}
