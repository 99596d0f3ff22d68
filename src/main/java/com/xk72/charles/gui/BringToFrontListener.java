/*
 * Action listener that brings the frame it was given to the front each time its action fires.
 */
package com.xk72.charles.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BringToFrontListener implements ActionListener {
   private CharlesFrame frame;

   BringToFrontListener(CharlesFrame frame) {
      this.frame = frame;
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      frame.bringToFront();
   }
}
