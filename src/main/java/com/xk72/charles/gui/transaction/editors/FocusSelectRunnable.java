/*
 * Gives error feedback on the request-line editor's URL field through the current look and feel,
 * then selects all its text and requests focus so it can be retyped.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

final class FocusSelectRunnable implements Runnable {

	private RequestLineEditor editor;
	
	FocusSelectRunnable(RequestLineEditor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void run() {
		final LookAndFeel lf = UIManager.getLookAndFeel();
		lf.provideErrorFeedback(editor.urlField);
		editor.urlField.selectAll();
		editor.urlField.requestFocusInWindow();
	}

}
