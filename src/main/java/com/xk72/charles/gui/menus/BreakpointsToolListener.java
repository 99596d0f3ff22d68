/*
 * Keeps a breakpoints menu item's label in step with the tool. Activation shows "Disable
 * Breakpoints" and deactivation shows "Enable Breakpoints", so the text always names the opposite
 * of the tool's current state.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.JMenuItem;

final class BreakpointsToolListener implements ToolListener {
    private JMenuItem menuItem;
    private ProxyMenu menu;

    BreakpointsToolListener(ProxyMenu menu, JMenuItem jmenuitem) {
        menuItem = jmenuitem;
    }

    public final void toolDeactivated(CharlesTool charlestool) {
        menuItem.setText("Enable Breakpoints");
    }

    public final void toolActivated(CharlesTool charlestool) {
        menuItem.setText("Disable Breakpoints");
    }
}
