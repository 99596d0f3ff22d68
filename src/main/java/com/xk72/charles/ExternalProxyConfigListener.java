/*
 * Reapplies the external proxy configuration through ProxyManager on any property change it
 * receives, without checking which property changed or its new value.
 */
package com.xk72.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ExternalProxyConfigListener implements PropertyChangeListener {

    private ProxyManager proxyManager;

    ExternalProxyConfigListener(ProxyManager proxyManager) {
        this.proxyManager = proxyManager;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        proxyManager.applyExternalProxyConfig();
    }

}
