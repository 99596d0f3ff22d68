/*
 * Toggles the Firefox proxy setting from a checkbox menu item. A click turns the setting off if it
 * is on; otherwise it tries to turn it on and shows the inactive-proxy error if that fails.
 */
package com.xk72.charles.gui;

import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MozillaProxyToggleListener implements ItemListener {
    private CheckboxMenuItem item;

    MozillaProxyToggleListener(CheckboxMenuItem checkboxMenuItem) {
        this.item = checkboxMenuItem;
    }

    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        if (MozillaProxySettings.isEnabled()) {
            MozillaProxySettings.disable();
        } else if (!ProxyIntegration.enableFirefoxProxy(true)) {
            ProxyMenu.showInactiveProxyError();
        }
        // Sets the checkbox from the actual setting rather than from the event, so a failed enable
        // leaves it unchecked.
        this.item.setState(MozillaProxySettings.isEnabled());
    }
}
