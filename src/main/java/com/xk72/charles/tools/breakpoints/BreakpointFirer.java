/*
 * Hands one breakpoint hit to the breakpoints window, on whatever thread runs it. An open frame
 * stored on the tool is reused. A missing or closed frame is replaced by a new one, which is
 * registered with the main window and brought to the front.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;

final class BreakpointFirer implements Runnable {
  private BreakpointHit breakpoint;
  private BreakpointsTool tool;

  BreakpointFirer(BreakpointsTool tool, BreakpointHit breakpoint) {
    this.tool = tool;
    this.breakpoint = breakpoint;
  }

  public final void run() {
    if (tool.frame != null) {
      // The isClosed check and the add happen under the frame's lock, so other code locking the
      // same frame sees them as one step.
      synchronized (tool.frame) {
        if (!tool.frame.isClosed()) {
          tool.frame.addBreakpoint(breakpoint);
          return;
        }
      }
    }

    try {
      CharlesFrame mainFrame = CharlesFrame.getCharlesFrame();
      // Storing the new frame on the tool lets later hits reuse it.
      tool.frame = new BreakpointsFrame();
      mainFrame.addFrame(tool.frame);
      tool.frame.addBreakpoint(breakpoint);
      mainFrame.bringToFront();
    } catch (NoCharlesFrameException e) {
      // With no main window, the hit is reported as an error and cancelled, so the waiting
      // request or response goes on as received.
      CharlesContext context = CharlesContext.getInstance();
      context.error("Breakpoint cannot fire in headless mode: " + breakpoint);
      synchronized (breakpoint) {
        breakpoint.setCancelled(true);
        breakpoint.setCompleted(true);
        breakpoint.notifyAll();
      }
    }
  }
}
