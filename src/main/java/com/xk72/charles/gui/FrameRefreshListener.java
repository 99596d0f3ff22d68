/*
 * Property-change listener that calls refresh on its frame for every property change it receives,
 * whatever the property or value.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FrameRefreshListener implements PropertyChangeListener {
   private CharlesFrame frame;

   FrameRefreshListener(CharlesFrame frame) {
      this.frame = frame;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent e) {
      frame.refresh();
   }
}
