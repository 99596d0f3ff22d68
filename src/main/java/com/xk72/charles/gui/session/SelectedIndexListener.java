package com.xk72.charles.gui.session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Passes the frame's new orientation on to the transaction view as its view mode; the new value
 * must be an Integer.
 */
final class SelectedIndexListener implements PropertyChangeListener {

  private SessionFrame frame;

  SelectedIndexListener(SessionFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent event) {
    int index = ((Integer) event.getNewValue()).intValue();
    frame.transactionViewPanel.setViewMode(index);
  }

}
