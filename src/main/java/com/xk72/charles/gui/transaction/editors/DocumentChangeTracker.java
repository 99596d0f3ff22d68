/*
 * Listens to a Swing document and flags the FormEditor as changed through FormEditor's static
 * markChanged on every insert, removal or attribute change, recording nothing else about the edit.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class DocumentChangeTracker implements DocumentListener {

	private FormEditor viewer;
	
	DocumentChangeTracker(FormEditor viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public final void insertUpdate(final DocumentEvent e) {
		FormEditor.markChanged(viewer);
	}

	@Override
	public final void removeUpdate(final DocumentEvent e) {
		FormEditor.markChanged(viewer);
	}

	@Override
	public final void changedUpdate(final DocumentEvent e) {
		FormEditor.markChanged(viewer);
	}

}
