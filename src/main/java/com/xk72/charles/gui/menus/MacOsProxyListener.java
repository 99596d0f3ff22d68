/*
 * Turns the macOS proxy on when its check box is selected and off when it is cleared, and reports
 * a failed switch-on through the proxy menu's shared error message.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.macos.MacOSIntegrations;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MacOsProxyListener implements ItemListener {
    private ProxyMenu menu;

    MacOsProxyListener(final ProxyMenu menu) {
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // A false result from enableMacOSProxy means the proxy could not be enabled, so the
            // user sees the inactive-proxy error.
            if (!ProxyIntegration.enableMacOSProxy()) {
                ProxyMenu.showInactiveProxyError();
            }
        } else {
            // An ItemEvent's state change is either SELECTED or DESELECTED, so this branch runs on
            // every deselection.
            MacOSIntegrations.getInstance().disableProxies();
        }
    }
}
