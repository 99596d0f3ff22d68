package com.xk72.charles.gui;

import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ProxyToggleListener2 implements ItemListener {
    private CheckboxMenuItem menuItem;

    ProxyToggleListener2(CheckboxMenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public final void itemStateChanged(ItemEvent itemEvent) {
        // Branches on getMainView(): when false it enables the macOS proxy and reports failure,
        // otherwise it calls afterShow.
        if (!MacOSIntegrationRegistry.getPlatformImpl().getMainView()) {
            boolean proxySuccessful = ProxyIntegration.enableMacOSProxy();
            if (!proxySuccessful) {
                ProxyMenu.showInactiveProxyError();
            }
        } else {
            MacOSIntegrationRegistry.getPlatformImpl().afterShow();
        }

        // The checkbox is reset from getMainView() after the action, not taken from the event.
        menuItem.setState(MacOSIntegrationRegistry.getPlatformImpl().getMainView());
    }
}
