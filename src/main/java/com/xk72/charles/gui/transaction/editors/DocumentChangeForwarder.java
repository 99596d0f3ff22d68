/*
 * Calls the HeadersEditor's commitText on every insert, removal or attribute change in the Swing
 * document it listens to, so each edit is committed at once.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class DocumentChangeForwarder implements DocumentListener {

	private HeadersEditor editor;

	DocumentChangeForwarder(HeadersEditor editor) {
		this.editor = editor;
	}

	@Override
	public final void removeUpdate(DocumentEvent e) {
		this.editor.commitText();
	}

	@Override
	public final void insertUpdate(DocumentEvent e) {
		this.editor.commitText();
	}

	@Override
	public final void changedUpdate(DocumentEvent e) {
		this.editor.commitText();
	}
	
}
