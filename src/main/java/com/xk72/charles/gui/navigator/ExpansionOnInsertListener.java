/*
 * Listens to a tree model and, when nodes are inserted, fires a tree-expanded event again for each
 * inserted child that the navigator's tree already marks as expanded. Changes, removals and
 * structure changes are ignored.
 */
package com.xk72.charles.gui.navigator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class ExpansionOnInsertListener implements TreeModelListener {

	// == Instance Variables ==
	
	private AbstractTreeNavigator owner;

	// == Constructors ==
	
	ExpansionOnInsertListener(AbstractTreeNavigator owner) {
	  this.owner = owner;
  }

	// == Instance Methods ==
	
	/* (non-Javadoc)
   * @see javax.swing.event.TreeModelListener#treeNodesChanged(javax.swing.event.TreeModelEvent)
   */
  @Override
  public final void treeNodesChanged(TreeModelEvent e) {
  }

  /* (non-Javadoc)
   * @see javax.swing.event.TreeModelListener#treeNodesInserted(javax.swing.event.TreeModelEvent)
   */
  @Override
  public final void treeNodesInserted(TreeModelEvent e) {
  	TreeModelEvent event = e;
  	// The event's path names the parent, and each child path is built by appending one inserted
  	// child to it.
  	TreePath path = new TreePath(event.getPath());
		for (Object o : event.getChildren()) {
  		TreePath childPath = path.pathByAddingChild(o);
  		// Only children already marked expanded fire an event; for example, inserting three
  		// children of which one is expanded fires exactly one event.
  		if (owner.tree.isExpanded(childPath)) {
  			owner.tree.fireTreeExpanded(childPath);
  		}
  	}
  }

  /* (non-Javadoc)
   * @see javax.swing.event.TreeModelListener#treeNodesRemoved(javax.swing.event.TreeModelEvent)
   */
  @Override
  public final void treeNodesRemoved(TreeModelEvent e) {
  }

  /* (non-Javadoc)
   * @see javax.swing.event.TreeModelListener#treeStructureChanged(javax.swing.event.TreeModelEvent)
   */
  @Override
  public final void treeStructureChanged(TreeModelEvent e) {
  }

}
