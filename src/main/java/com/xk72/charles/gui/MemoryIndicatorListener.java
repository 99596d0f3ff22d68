/*
 * Property-change listener that shows or hides the frame's memory indicator label from the event's
 * new value, which must be a non-null Boolean.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class MemoryIndicatorListener implements PropertyChangeListener {
   private CharlesFrame frame;

   MemoryIndicatorListener(CharlesFrame frame) {
      this.frame = frame;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent e) {
      frame.memoryIndicatorLabel.setVisible((Boolean) e.getNewValue());
   }
}
