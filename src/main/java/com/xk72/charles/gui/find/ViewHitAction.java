/*
 * Context-menu action fixed to one clicked results path; when fired, it casts the path's last node
 * to ModelNodeHit and has the dialog reveal it in the session frame.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class ViewHitAction extends AbstractAction {
	
	final TreePath clickedPath;
	final ResultsMouseAdapter adapter;

	ViewHitAction(ResultsMouseAdapter adapter, String s, TreePath clickedPath) {
		super(s);
		this.adapter = adapter;
		this.clickedPath = clickedPath;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		AdvancedFindDialog.revealHit(adapter.dialog, (ModelNodeHit)clickedPath.getLastPathComponent());
	}

}
