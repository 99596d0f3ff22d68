package com.xk72.charles.gui.session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Mirrors the selected index from the event into the transaction view panel; the new value must be
 * an Integer.
 */
final class SelectedIndexListener implements PropertyChangeListener {

  private SessionFrame frame;

  SelectedIndexListener(SessionFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent event) {
    int index = ((Integer) event.getNewValue()).intValue();
    frame.transactionViewPanel.setSelectedIndex(index);
  }

}
