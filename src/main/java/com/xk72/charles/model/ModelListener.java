/*
 * Callbacks for a child being added or removed and for a change in the model.
 */
package com.xk72.charles.model;

import java.util.EventListener;

public interface ModelListener extends EventListener {

  public void modelChildAdded(ModelEvent e);
  public void modelChildRemoved(ModelEvent e);
  public void modelChanged(ModelEvent e);

}
