/*
 * Does the same for a property named "proxyEnabled": it sets the check box menu item's selected
 * state from the event's new value. Events with any other property name change nothing.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

final class ProxyEnabledPropertyListener implements PropertyChangeListener {
    private JCheckBoxMenuItem menuItem;
    private ItemListener listener;
    private ProxyMenu menu;

    ProxyEnabledPropertyListener(ProxyMenu menu, JCheckBoxMenuItem jcheckboxmenuitem, ItemListener itemlistener) {
        menuItem = jcheckboxmenuitem;
        listener = itemlistener;
    }

    public final void propertyChange(PropertyChangeEvent propertychangeevent) {
        if (propertychangeevent.getPropertyName().equals("proxyEnabled")) {
            // Detach the item listener so syncing the check mark does not fire it
            menuItem.removeItemListener(listener);
            // As in the "enabled" listener, the value is unboxed directly from a Boolean, so a
            // null new value throws a NullPointerException.
            menuItem.setSelected(((Boolean) propertychangeevent.getNewValue()).booleanValue());
            menuItem.addItemListener(listener);
        }
    }
}
