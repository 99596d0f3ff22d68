/*
 * Item listener for a Firefox proxy checkbox: selecting it enables the Firefox proxy through
 * ProxyIntegration and shows ProxyMenu's inactive-proxy error if that returns false, while
 * deselecting it disables the Mozilla proxy settings.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MozillaProxyListener
        implements ItemListener {
    private ProxyMenu menu;

    MozillaProxyListener(ProxyMenu pProxyMenu) {
    }

    @Override
    public final void itemStateChanged(ItemEvent pItemEvent) {
        if (pItemEvent.getStateChange() == ItemEvent.SELECTED) {
            if (!ProxyIntegration.enableFirefoxProxy(true)) {
                ProxyMenu.showInactiveProxyError();
            }
        } else {
            MozillaProxySettings.disable();
        }
    }
}
