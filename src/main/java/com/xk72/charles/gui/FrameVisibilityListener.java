/*
 * Property-change listener that, through the tray support, restores the frame when the Boolean new
 * value is true and hides it when false.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FrameVisibilityListener implements PropertyChangeListener {
   private CharlesFrame frame;

   FrameVisibilityListener(CharlesFrame frame) {
      this.frame = frame;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent e) {
      if ((Boolean) e.getNewValue()) {
         TrayIconSupport.restoreFrame(frame);
      } else {
         TrayIconSupport.hideFrame(frame);
      }
   }
}
