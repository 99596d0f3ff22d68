/*
 * Pushes "toolEnabled" changes from the configuration onto the check box, so the check mark
 * follows the configuration when it changes outside the menu.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

final class ToolEnabledPropertyListener implements PropertyChangeListener {
    private JCheckBoxMenuItem menuItem;
    private ViewMenu menu;

    ToolEnabledPropertyListener(ViewMenu menu, JCheckBoxMenuItem jcheckboxmenuitem) {
        menuItem = jcheckboxmenuitem;
    }

    public final void propertyChange(PropertyChangeEvent propertychangeevent) {
        if (propertychangeevent.getPropertyName().equals("toolEnabled")) {
            menuItem.setSelected(((Boolean) propertychangeevent.getNewValue()).booleanValue());
        }
    }
}
