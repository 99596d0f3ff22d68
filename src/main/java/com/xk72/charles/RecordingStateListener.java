package com.xk72.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Reapplies proxy settings whenever the recording state changes.
 */
final class RecordingStateListener implements PropertyChangeListener {

    private ProxyManager proxyManager;

    RecordingStateListener(ProxyManager proxyManager) {
        this.proxyManager = proxyManager;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        boolean reconfigured = proxyManager.reconfigure();
        // System proxies are only touched if reconfigure reports a change and at least one of the
        // HTTP or SOCKS ports is not -1; only the integrations already enabled get the new ports.
        if (reconfigured) {
            int httpPort = proxyManager.getHttpPort();
            int socksPort = proxyManager.getSocksPort();

            if (httpPort != -1 || socksPort != -1) {
                ProxyIntegration.reapplyEnabledProxySettings();
            }
        }
    }
}
