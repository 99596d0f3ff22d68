package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * Closes a dialog, for key bindings such as Escape.
 */
final class DisposeAction extends AbstractAction {
	private final JDialog dialog;

	DisposeAction(JDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Disposes directly, so window-closing listeners and the default close operation are
		// bypassed.
		dialog.dispose();
	}
}
