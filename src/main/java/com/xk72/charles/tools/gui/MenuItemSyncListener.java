/*
 * Puts a tool's checkbox menu item back to the tool's actual active state after each toggle, so
 * the tick shows what the tool reports rather than just the click.
 */
package com.xk72.charles.tools.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MenuItemSyncListener implements ItemListener {
    private ToolCheckBoxMenuItem menuItem;
    private CharlesGUITool tool;

    MenuItemSyncListener(final ToolCheckBoxMenuItem menuItem1, final CharlesGUITool tool1) {
        super();
        menuItem = menuItem1;
        tool = tool1;
        return;
    }
    public final void itemStateChanged(final ItemEvent evt) {
        if (!((menuItem.isSelected()) == (tool.isActive()))) {
            menuItem.setSelected(tool.isActive());
        }
        return;
    }
}
