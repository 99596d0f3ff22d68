/*
 * Relabels a throttling menu item from a property change's new Boolean value. True gives "Stop
 * Throttling" and false gives "Start Throttling", so the text offers the opposite of the current
 * state. The property name is not checked.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class ThrottlingMenuItemListener implements PropertyChangeListener {
    private JMenuItem menuItem;
    private ProxyMenu menu;

    ThrottlingMenuItemListener(ProxyMenu menu, JMenuItem jmenuitem) {
        menuItem = jmenuitem;
    }

    public final void propertyChange(PropertyChangeEvent propertychangeevent) {
        boolean flag;
        if (flag = ((Boolean) propertychangeevent.getNewValue()).booleanValue()) {
            menuItem.setText("Stop Throttling");
            return;
        } else {
            menuItem.setText("Start Throttling");
            return;
        }
    }
}
