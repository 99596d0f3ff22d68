/*
 * Keeps the breakpoints frame in step with the navigator selection. One selected hit is shown, and
 * an empty or multiple selection only clears the view. A null selection clears the view and then
 * selects the builder's first breakpoint when the builder is not empty.
 */
package com.xk72.charles.tools.breakpoints;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SelectionChangeListener implements ChangeListener {
  private BreakpointsFrame frame;

  SelectionChangeListener(BreakpointsFrame frame) {
    this.frame = frame;
  }

  public final void stateChanged(ChangeEvent event) {
    BreakpointHit[] breakpoints = (BreakpointHit[])frame.sequenceNav.getSelectedNodes();
    if (breakpoints != null) {
      if (breakpoints.length == 1) {
        BreakpointHit hit = breakpoints[0];
        frame.showBreakpointView(hit);
      } else {
        frame.clear();
      }
    } else {
      frame.clear();
      if (!frame.builder.isEmpty()) {
        frame.sequenceNav.selectItems(new BreakpointHit[] { frame.builder.getFirstBreakpoint() });
      }
    }
  }
}
