/*
 * Turns the breakpoints tool on when the item becomes selected and off for any other state change.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class BreakpointsItemListener implements ItemListener {
  private IBreakpointsTool tool;
  private SessionPane sessionPane;

  BreakpointsItemListener(SessionPane sessionPane, IBreakpointsTool tool) {
    this.tool = tool;
  }

  public final void itemStateChanged(ItemEvent itemEvent) {
    // The value 1 is ItemEvent.SELECTED.
    if (itemEvent.getStateChange() == 1) {
      tool.activate(true);
    } else {
      tool.activate(false);
    }
  }
}
