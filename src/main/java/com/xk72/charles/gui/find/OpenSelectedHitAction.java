/*
 * Reveals the results tree's selected hit. It acts only when the last component of the selected
 * path is a ModelNodeHit, passing that hit to AdvancedFindDialog.revealHit. An empty selection or
 * any other node type leaves everything unchanged.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

/**
 * Enter in the results tree reveals the selected hit, as a double-click does.
 */
class OpenSelectedHitAction extends AbstractAction {

	final AdvancedFindDialog dialog;

	final CharlesFrame owner;

	OpenSelectedHitAction(AdvancedFindDialog dialog, CharlesFrame owner) {
		this.dialog = dialog;
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		TreePath path = dialog.tree.getSelectionPath();
		if (path != null && path.getLastPathComponent() instanceof ModelNodeHit) {
			AdvancedFindDialog.revealHit(dialog, (ModelNodeHit) path.getLastPathComponent());
		}
	}
}
