/*
 * View result that, just before showing, loads the transaction's method, URL text and protocol
 * version into the RequestLineEditor's controls and stores the transaction and parameters on the
 * editor. After showing, it focuses the URL field.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.lib.EncodedParamSet;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

@SuppressWarnings({ "serial", "restriction" })
final class TransactionFormLoader extends ViewResult {

	private Transaction transaction;
	private EncodedParamSet context;
	private String text;
	private RequestLineEditor editor;
	
	TransactionFormLoader(RequestLineEditor editor, Component top, Component bottom, Component contentPanel, Transaction transaction, EncodedParamSet context, String text) {
		super(top, null, contentPanel);
		
		this.editor = editor;
		this.transaction = transaction;
		this.context = context;
		this.text = text;
	}

	@Override
	public final void beforeShow() {
		editor.transaction = transaction;
		editor.queryParams = context;
		editor.methodBox.setSelectedItem(transaction.getMethod());		
		editor.urlField.setText(text);
		// The caret goes to the end so typing appends; text must be non-null, or length() throws.
		editor.urlField.setCaretPosition(text.length());
		editor.versionBox.setSelectedItem(transaction.getProtocolVersion());
	}

	@Override
	public final void afterShow() { editor.urlField.requestFocusInWindow(); }

}
