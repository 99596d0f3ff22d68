package com.xk72.charles.gui;

import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.macos.MacOSIntegrations;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Tray checkbox listener for the macOS proxy. Each change toggles the proxy from its actual state,
 * not from the checkbox state.
 */
final class MacOSProxyToggleListener implements ItemListener {
    private CheckboxMenuItem menuItem;

    MacOSProxyToggleListener(CheckboxMenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public final void itemStateChanged(ItemEvent itemEvent) {
        // When the macOS proxy is off it is enabled and a failure is reported; otherwise it is
        // disabled.
        if (!MacOSIntegrations.getInstance().isProxyEnabled()) {
            boolean proxySuccessful = ProxyIntegration.enableMacOSProxy();
            if (!proxySuccessful) {
                // Only a failure to enable is reported; disabling reports nothing.
                ProxyMenu.showInactiveProxyError();
            }
        } else {
            MacOSIntegrations.getInstance().disableProxies();
        }

        // The checkbox is reset from isProxyEnabled() after the action, not taken from the event.
        menuItem.setState(MacOSIntegrations.getInstance().isProxyEnabled());
    }
}
