/*
 * Removes each node selected in the results tree from the hits model, using the parent in its tree
 * path as the node's parent. After every removal the status label is rewritten from the model, so
 * it ends on the figure left after the last one.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class RemoveHitsAction extends AbstractAction {
	
	final ResultsMouseAdapter adapter;

	RemoveHitsAction(ResultsMouseAdapter adapter, String s) {
		super(s);
		this.adapter = adapter;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		for (TreePath path: adapter.dialog.tree.getSelectionPaths()) {
			ModelNode parent = (ModelNode)path.getParentPath().getLastPathComponent();
			ModelNode node = (ModelNode)path.getLastPathComponent();
			
			adapter.dialog.hitsTreeModel.removeNode(parent, node);
			
			long hitCount = adapter.dialog.hitsTreeModel.getSession();
			adapter.dialog.statusLabel.setText("Displaying " + NumberFormatter.getInstance().format(hitCount)  + " results");
		}
	}

}
