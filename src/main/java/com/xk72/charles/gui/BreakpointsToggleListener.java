/*
 * Flips the breakpoints tool on each menu item event, ignoring the event's own state, then sets
 * the checkbox from the tool's resulting state so it shows what the tool reports.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class BreakpointsToggleListener implements ItemListener {
  private IBreakpointsTool tool;
  private CheckboxMenuItem menuItem;

  BreakpointsToggleListener(IBreakpointsTool tool, CheckboxMenuItem menuItem) {
    this.tool = tool;
    this.menuItem = menuItem;
  }

  public final void itemStateChanged(ItemEvent itemEvent) {
    tool.activate(!tool.isActive());
    menuItem.setState(tool.isActive());
  }
}
