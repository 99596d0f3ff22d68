/*
 * Activates or deactivates a tool to follow the state of a checkable menu item.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ToolItemListener implements ItemListener {
    private CharlesTool tool;
    private ToolsMenuProvider owner;

    ToolItemListener(ToolsMenuProvider toolsMenuProvider, CharlesTool charlesTool) {
        this.tool = charlesTool;
    }

    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        // 1 is ItemEvent.SELECTED, so any other state change, such as a deselect, deactivates the
        // tool.
        if (itemEvent.getStateChange() == 1) {
            this.tool.activate(true);
        } else {
            this.tool.activate(false);
        }
    }
}
