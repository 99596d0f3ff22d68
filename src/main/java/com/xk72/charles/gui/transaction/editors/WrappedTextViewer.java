/*
 * Editable plain-text view of a transaction body, decoded with the header fields. Each buildView
 * records the transaction and row, reads line wrapping and the line-number setting from the user
 * interface configuration, and loads the decoded text into a single reused text area. setActive
 * writes the area's text back as the body of that transaction and row.
 */
package com.xk72.charles.gui.transaction.editors;

import com.app.proxy.Fields;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

import org.bounce.text.LineNumberMargin;

public final class WrappedTextViewer extends AbstractScrollPaneTransactionViewer {

	/**
	 * One text area serves every transaction; each buildView replaces its text.
	 */
	private final BetterTextArea textArea = new BetterTextArea();
	private final LineNumberMargin lineNumbers;
	private Transaction transaction;
	private int rowIndex;
	
	public WrappedTextViewer() {
		super();
		
		textArea.setEditable(true);
		UIUtils.styleTextComponent(textArea);
		// The margin is created once and is either passed to the view result or left out on each
		// build.
		lineNumbers = new LineNumberMargin(textArea);
	}

	@Override
	public final String getTitle() { return "Text"; }

	@Override
	public final boolean acceptsTransaction(Transaction transaction, int row) { return true; }

	@Override
	protected final ViewResult buildView(final Transaction transaction, final int row) {
		this.transaction = transaction;
		this.rowIndex = row;		

		final Fields fields = FieldsProvider.getHeaders(transaction, row);
		// With no body, the text stays empty rather than null.
		String text = "";
		final byte[] bytes = getBody(transaction, row);
		if (bytes != null)
			text = BodyDecoder.decodeText(fields, bytes);
		
		// The configuration is read on every build, so changed settings apply the next time a view
		// is built.
		UserInterfaceConfiguration configuration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
		
		textArea.setLineWrap(configuration.isLineWrap());
		textArea.setText(text);
		
		// With line numbers off, null is passed in place of the margin.
		return new ViewResult(textArea, configuration.isShowLineNumbers() ? lineNumbers : null);
	}

	@Override
	public final void addMouseListener(final MouseListener listener) { textArea.addMouseListener(listener); }

	@Override
	public final int getTabOrder() { return 0; }

	@Override
	public final boolean setActive(final boolean verify) {
		if (!super.setActive(verify))
			return false;
		// The text is written back on every successful commit, edited or not.
		if (transaction != null) {
			final String text = textArea.getText();
			setBodyText(transaction, rowIndex, text);
		}		
		return true;
	}

}
