/*
 * Handles the Abort button of a breakpoint frame: it flags the frame's current hit as aborted and
 * completed, then wakes the proxy thread waiting on that hit.
 */
package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AbortButtonListener implements ActionListener {
  private BreakpointsBaseFrame frame;

  AbortButtonListener(BreakpointsBaseFrame frame) {
    this.frame = frame;
  }

  public final void actionPerformed(ActionEvent event) {
    BreakpointHit breakpoint = (BreakpointHit)frame.getCurrent();
    if (breakpoint != null) {
      synchronized (breakpoint) {
        breakpoint.setAborted(true);
        breakpoint.setCompleted(true);
        breakpoint.notifyAll();
      }
    }
  }
}
