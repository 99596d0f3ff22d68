/*
 * Editable HTML-viewer subclass that accepts every transaction, shows a null body as empty text,
 * and on commit writes the editor pane's text back as the body of the transaction and row last
 * passed to buildView. Until buildView has run, setActive writes nothing.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.gen.HtmlViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

public final class RawTextEditor extends HtmlViewer {

	private Transaction transaction;
	private int rowIndex;
	
	public RawTextEditor() {
		super(true);
	}

	@Override
	public final boolean acceptsTransaction(Transaction transaction, int row) { return true; }

	@Override
	protected final String getBodyText(final Transaction transaction, final int row) {
		String text = super.getBodyText(transaction, row);
		return text == null ? "" : text;
	}

	@Override
	protected final ViewResult buildView(final Transaction transaction, final int row) {
		this.transaction = transaction;
		this.rowIndex = row;		
		return super.buildView(transaction, row);
	}

	@Override
	public final boolean setActive(final boolean verify) {
		if (!super.setActive(verify))
			return false;
		// The text is written back on every successful commit, whether or not it was edited.
		if (transaction != null) {
			final String text = viewer.getEditorPane().getText();
			setBodyText(transaction, rowIndex, text);
		}
		return true;
	}

}
