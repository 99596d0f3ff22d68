package com.xk72.charles.gui.lib;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the window made by createDialog, or brings it to the front while it is still open.
 */
public abstract class CharlesShowDialogAction extends AbstractAction {
	private Window dialog;

	public CharlesShowDialogAction(String name) {
		super(name);
	}

	public abstract Window createDialog(ActionEvent e);

	@Override
	public void actionPerformed(ActionEvent e) {
		// A hidden or disposed window is not reused, so createDialog is called again and must
		// build a fresh window each time.
		if (dialog != null && dialog.isVisible()) {
			dialog.toFront();
			return;
		}
		dialog = createDialog(e);
		// createDialog may return null to show nothing.
		if (dialog != null) {
			dialog.setVisible(true);
		}
	}
}
