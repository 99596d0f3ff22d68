/*
 * Property listener that copies a boolean option onto the SOCKS server's allow-web-ports setting
 * each time the property changes.
 */
package com.xk72.charles;

import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class SocksServerOptionListener implements PropertyChangeListener {

    private SOCKSProxyServer server;
    private ProxyManager proxyManager;

    SocksServerOptionListener(ProxyManager proxyManager, SOCKSProxyServer server) {
        this.server = server;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // The new value must be a non-null Boolean; anything else throws when it is cast or
        // unboxed.
        server.setAllowWebPorts((((Boolean) evt.getNewValue())).booleanValue());
    }
}
