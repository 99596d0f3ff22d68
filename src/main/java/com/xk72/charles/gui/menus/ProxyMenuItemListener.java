/*
 * Toggles the Windows system proxy from a menu item's state. Selecting calls
 * ProxyIntegration.enableWindowsProxy() and shows ProxyMenu's inactive-proxy error when it returns
 * false, while deselecting calls Win32ProxyManager.disableProxy().
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.win32.Win32ProxyManager;

final class ProxyMenuItemListener implements ItemListener {
    private ProxyMenu proxyMenu;

    ProxyMenuItemListener(ProxyMenu proxyMenu) {
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // Any state change other than SELECTED, that is DESELECTED, takes the disable branch.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            boolean enableWindowsProxy = ProxyIntegration.enableWindowsProxy();
            if (!enableWindowsProxy) {
                ProxyMenu.showInactiveProxyError();
            }
        } else {
            Win32ProxyManager.disableProxy();
        }
    }

}
