/*
 * Adapts a SOCKS proxy server to the ProxyControl interface, forwarding each call to the wrapped
 * server. External proxy settings and throttle parameters go through static helpers on
 * ProxyManager, which configure the server directly. Throttling is switched on or off from whether
 * a configuration is given. Starting happens through setPort and shutdown through stop, and both
 * pass IOException up to the caller.
 */
package com.xk72.charles;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.throttle.ThrottleControl;
import com.xk72.net.ProxyHost;
import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.io.IOException;
import java.util.Collection;

final class SocksProxyDelegate implements ProxyControl {

    private SOCKSProxyServer server;
    private ProxyManager proxyManager;

    /**
     * Only the server is stored; every operation goes to this instance.
     */
    SocksProxyDelegate(ProxyManager proxyManager, SOCKSProxyServer server) {
        this.server = server;
    }

    @Override
    public final void setExternalProxy(ExternalProxyConfiguration extProxyConfig) {
        ProxyManager.configureExternalProxy(server, extProxyConfig);
    }

    @Override
    public final void setThrottling(ThrottleControl throttler, ThrottlingConfiguration throttleConfiguration) {
        // A null configuration turns throttling off and leaves the throttler unused; a non-null
        // one first applies its settings and then enables throttling.
        if (throttleConfiguration != null) {
            ProxyManager.applyThrottling(throttler, server, throttleConfiguration);
            server.setThrottleEnabled(true);
        } else {
            // no throttling configuration
            server.setThrottleEnabled(false);
        }
    }

    @Override
    public final void setActive(boolean active) {
        // Interception on the server follows the active flag directly.
        server.setInterceptEnabled(active);
    }

    @Override
    public final void addHosts(Collection<? extends ProxyHost> hosts) {
        // The given collection goes to setHosts on the server.
        server.setHosts(hosts);
    }

    @Override
    public final void removeHosts(Collection<? extends ProxyHost> hosts) {
        // Removal is forwarded to notifyMatchingHosts with the hosts that were passed in.
        server.notifyMatchingHosts(hosts);
    }

    @Override
    public final void setPort(int port) throws IOException {
        // The port is passed to start, so setting a port also launches the server on it.
        server.start(port);
    }

    @Override
    public final void stop() throws IOException {
        server.stop();
    }

    @Override
    public final int getPort() {
        return server.getPort();
    }

    @Override
    public final boolean isRunning() {
        return server.isRunning();
    }

    @Override
    public final void setLogging(boolean logging) {
        server.setLogging(logging);
    }
}
