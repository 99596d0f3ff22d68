/*
 * Reveals a tree path in a navigator's tree as a Runnable, in a fixed order: it expands the path's
 * ancestors, selects the path, then scrolls it into view, so the selected row ends up on screen.
 */
package com.xk72.charles.gui.navigator;

import javax.swing.tree.TreePath;

final class ExpandPathTask implements Runnable {

	// == Instance Variables ==
	
	private AbstractTreeNavigator owner;
	private TreePath path;

	// == Constructors ==
	
	ExpandPathTask(AbstractTreeNavigator owner, TreePath path) {
	  this.owner = owner;
	  this.path = path;
  }

	// == Instance Methods ==
	
	/* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
  	owner.tree.makeVisible(path);
  	owner.tree.setSelectionPath(path);
  	owner.tree.scrollPathToVisible(path);
  }

}
