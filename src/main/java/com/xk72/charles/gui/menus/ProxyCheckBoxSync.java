/*
 * Mirrors a Boolean "enabled" property change onto a checkbox menu item without firing that item's
 * own listener.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

final class ProxyCheckBoxSync implements PropertyChangeListener {
    private JCheckBoxMenuItem checkBox;
    private ItemListener listener;
    private ProxyMenu menu;

    ProxyCheckBoxSync(ProxyMenu pProxyMenu, JCheckBoxMenuItem pJCheckBoxMenuItem, ItemListener pItemListener) {
        this.checkBox = pJCheckBoxMenuItem;
        this.listener = pItemListener;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent pPropertyChangeEvent) {
        if (pPropertyChangeEvent.getPropertyName().equals("enabled")) {
            // Detaching the listener around setSelected keeps this update from running the
            // checkbox's action again; it is reattached right after.
            this.checkBox.removeItemListener(this.listener);
            this.checkBox.setSelected((Boolean) pPropertyChangeEvent.getNewValue());
            this.checkBox.addItemListener(this.listener);
        }
    }
}
