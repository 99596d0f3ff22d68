/*
 * Turns a menu click into a toggle of the breakpoints tool. Each action reads whether the tool is
 * active and activates it with the opposite value.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BreakpointsToggleListener implements ActionListener {
    private IBreakpointsTool tool;
    private ProxyMenu menu;

    BreakpointsToggleListener(ProxyMenu menu, IBreakpointsTool ibreakpointstool) {
        tool = ibreakpointstool;
    }

    public final void actionPerformed(ActionEvent actionevent) {
        tool.activate(!tool.isActive());
    }
}
