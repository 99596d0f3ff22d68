/*
 * Navigator tree that installs its own model listener. Removal events of the selection-preserving
 * kind never reach JTree's default removal handling, so the selection and expanded state under
 * those nodes stay as they were. All other events pass through unchanged.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.tree.HighlightTree;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import com.xk72.charles.gui.session.trees.SelectionPreservingTreeModelEvent;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;

class NavigatorJTree extends HighlightTree {

	private final AbstractTreeNavigator navigator;

	NavigatorJTree(final AbstractTreeNavigator treeNavigator, final TreeModel model, final boolean b) {
		super(model, b);
		this.navigator = treeNavigator;
	}

	@Override
	protected TreeModelListener createTreeModelListener() {
		// JTree asks for this listener when it attaches a model, so the tree's models report to
		// this handler.
		return new SelectionAwareTreeHandler(this);
	}

	final class SelectionAwareTreeHandler extends JTree.TreeModelHandler {

		// == Instance Variables ==

		private NavigatorJTree handler;

		// == Constructors ==

		SelectionAwareTreeHandler(NavigatorJTree treeModelHandler) {
			// Qualified superclass constructor call, which binds the inherited handler to the
			// given tree as its enclosing instance.
			treeModelHandler.super();
			handler = treeModelHandler;
	  }

		// == Instance Methods ==

		/* (non-Javadoc)
	   * @see javax.swing.JTree.TreeModelHandler#treeStructureChanged(javax.swing.event.TreeModelEvent)
	   */
	  @Override
	  public final void treeStructureChanged(TreeModelEvent e) {
	  	super.treeStructureChanged(e);
	  }

		/* (non-Javadoc)
	   * @see javax.swing.JTree.TreeModelHandler#treeNodesRemoved(javax.swing.event.TreeModelEvent)
	   */
	  @Override
	  public final void treeNodesRemoved(TreeModelEvent e) {
	  	// Removals that preserve the selection are not passed on to the tree
	  	if (e instanceof SelectionPreservingTreeModelEvent) {
	  		return;
	  	}

	  	super.treeNodesRemoved(e);
	  }


	}
}
