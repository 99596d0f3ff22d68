/*
 * Handles the Execute button. Once the editor for the hit's kind can show, the hit is completed
 * with no cancel or abort flag, so the waiting filter writes the edited transaction back into the
 * event.
 */
package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExecuteButtonListener implements ActionListener {
  private BreakpointsBaseFrame frame;

  ExecuteButtonListener(BreakpointsBaseFrame frame) {
    this.frame = frame;
  }

  public final void actionPerformed(ActionEvent event) {
    BreakpointHit breakpoint = (BreakpointHit)frame.getCurrent();
    if (breakpoint != null) {
      // kind 1 is a request breakpoint
      if (breakpoint.getKind() == 1) {
        if (!frame.requestEditor.canShow()) return;
      } else {
        if (!frame.responseEditor.canShow()) return;
      }
      synchronized (breakpoint) {
        breakpoint.setCompleted(true);
        breakpoint.notifyAll();
      }
    }
  }
}
