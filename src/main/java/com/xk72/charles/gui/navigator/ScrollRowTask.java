/*
 * Runnable that, when run, scrolls a table navigator's table so the given row is visible; the row
 * index is fixed at construction.
 */
package com.xk72.charles.gui.navigator;

final class ScrollRowTask implements Runnable {

	// == Instance Variables ==
	
	private int row;
	private AbstractTableNavigator owner;

	// == Constructors ==
	
	ScrollRowTask(AbstractTableNavigator owner, int row) {
	  this.owner = owner;
	  this.row = row;
  }

	// == Instance Methods ==
	
	/* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
  	owner.table.scrollRowToVisible(row);
  }

}
