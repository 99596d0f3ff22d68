/*
 * Handles the Cancel button: the frame's current hit is flagged cancelled and completed under its
 * lock, and notifyAll wakes the waiting proxy thread, which passes the message on unchanged.
 */
package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener {
  private BreakpointsBaseFrame frame;

  CancelButtonListener(BreakpointsBaseFrame frame) {
    this.frame = frame;
  }

  public final void actionPerformed(ActionEvent event) {
    BreakpointHit breakpoint = (BreakpointHit)frame.getCurrent();
    if (breakpoint != null) {
      synchronized (breakpoint) {
        breakpoint.setCancelled(true);
        breakpoint.setCompleted(true);
        breakpoint.notifyAll();
      }
    }
  }
}
