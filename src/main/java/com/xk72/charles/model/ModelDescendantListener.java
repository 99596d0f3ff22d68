/*
 * Declares the callbacks for additions, removals and changes that are reported as model events.
 */
package com.xk72.charles.model;

import java.util.EventListener;

public interface ModelDescendantListener extends EventListener {
	public void modelDescendantAdded(ModelEvent event);
	public void modelDescendantRemoved(ModelEvent event);
	public void modelDescendantChanged(ModelEvent event);

}
