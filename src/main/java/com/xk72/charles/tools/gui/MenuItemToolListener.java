/*
 * Ticks the menu item when the tool reports activation and clears it on deactivation, so the menu
 * also reflects state changes made outside the menu.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

final class MenuItemToolListener implements ToolListener {
    private ToolCheckBoxMenuItem menuItem;

    MenuItemToolListener(final ToolCheckBoxMenuItem menuItem1) {
        super();
        menuItem = menuItem1;
        return;
    }
    public final void toolActivated(final CharlesTool tool) {
        menuItem.setSelected(true);
        return;
    }
    public final void toolDeactivated(final CharlesTool tool) {
        menuItem.setSelected(false);
        return;
    }
}
