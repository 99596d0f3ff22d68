/*
 * Copies changes of a property named "enabled" onto the selected state of a check box menu item
 * and leaves the item untouched for any other property name. The item listener given to the
 * constructor is the one detached and reattached around each update.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

final class EnabledPropertyListener implements PropertyChangeListener {
    private JCheckBoxMenuItem menuItem;
    private ItemListener listener;
    private ProxyMenu menu;

    EnabledPropertyListener(ProxyMenu menu, JCheckBoxMenuItem jcheckboxmenuitem, ItemListener itemlistener) {
        menuItem = jcheckboxmenuitem;
        listener = itemlistener;
    }

    public final void propertyChange(PropertyChangeEvent propertychangeevent) {
        if (propertychangeevent.getPropertyName().equals("enabled")) {
            // Detach the item listener so syncing the check mark does not fire it
            menuItem.removeItemListener(listener);
            // The new value is unboxed from a Boolean directly, so the event must carry a non-null
            // Boolean. A null value would throw a NullPointerException here.
            menuItem.setSelected(((Boolean) propertychangeevent.getNewValue()).booleanValue());
            menuItem.addItemListener(listener);
        }
    }
}
