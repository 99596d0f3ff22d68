/*
 * Property-change listener that shows the frame's web-interface indicator only when the new value
 * is Boolean.TRUE.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class WebIndicatorListener implements PropertyChangeListener {
   private CharlesFrame frame;

   WebIndicatorListener(CharlesFrame frame) {
      this.frame = frame;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent e) {
      // The reference comparison with Boolean.TRUE treats null and false alike, hiding the label
      // without any unboxing.
      frame.webInterfaceIndicatorLabel.setVisible(e.getNewValue() == Boolean.TRUE);
   }
}
