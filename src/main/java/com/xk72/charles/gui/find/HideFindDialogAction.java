package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Hides the find dialog (Escape, or the close shortcut).
 */
class HideFindDialogAction extends AbstractAction {

	final AdvancedFindDialog dialog;

	HideFindDialogAction(AdvancedFindDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only hides the dialog; it is not disposed, so it keeps its results for the next showing.
		dialog.setVisible(false);
	}
}
