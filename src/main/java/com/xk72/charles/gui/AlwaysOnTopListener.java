/*
 * Copies a boolean property change onto the frame's always-on-top flag; a new value that is not a
 * non-null Boolean throws.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class AlwaysOnTopListener implements PropertyChangeListener {
  private CharlesFrame frame;

  AlwaysOnTopListener(CharlesFrame frame) {
    this.frame = frame;
  }

  public final void propertyChange(PropertyChangeEvent event) {
    frame.setAlwaysOnTop (((Boolean) event.getNewValue()).booleanValue());
  }
}
