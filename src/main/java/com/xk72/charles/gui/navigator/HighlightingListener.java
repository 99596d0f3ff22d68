/*
 * Copies a boolean property change onto the highlighting switch of the navigator's tree.
 */
package com.xk72.charles.gui.navigator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class HighlightingListener implements PropertyChangeListener {

	// == Instance Variables ==
	
	private AbstractTreeNavigator owner;

	// == Constructors ==
	
	HighlightingListener(AbstractTreeNavigator owner) {
	  this.owner = owner;
  }

	// == Instance Methods ==
	
	/* (non-Javadoc)
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  @Override
  public final void propertyChange(PropertyChangeEvent evt) {
  	// The new value must be a non-null Boolean; null throws a NullPointerException on unboxing,
  	// and any other type throws a ClassCastException.
  	boolean visible = (Boolean) evt.getNewValue();
  	owner.tree.setHighlightingEnabled(visible);
  }

}
