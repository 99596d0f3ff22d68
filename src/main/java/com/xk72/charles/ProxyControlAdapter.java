/*
 * Implements ProxyControl by forwarding each call to one SslInterceptor, handing external proxy
 * and throttling settings to static ProxyManager helpers first. A null throttling configuration
 * switches throttling off. Starting on a port publishes the port in use as the proxyPort system
 * property.
 */
package com.xk72.charles;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;

import com.xk72.proxy.ssl.intercept.SslInterceptor;
import com.xk72.net.ProxyHost;
import com.xk72.throttle.ThrottleControl;

import java.io.IOException;
import java.util.Collection;

final class ProxyControlAdapter implements ProxyControl {
    private SslInterceptor proxy;
    private ProxyManager proxyHelper;

    ProxyControlAdapter(ProxyManager manager, SslInterceptor proxyInterceptor) {
        this.proxy = proxyInterceptor;
    }

    @Override
    public final void setExternalProxy(ExternalProxyConfiguration config) {
        ProxyManager.configureExternalProxy(proxy, config);
    }

    @Override
    public final void setThrottling(ThrottleControl throttleController, ThrottlingConfiguration config) {
        // Settings are applied to the interceptor before throttling is switched on; a null
        // configuration turns throttling off without changing the settings.
        if (config != null) {
            ProxyManager.applyThrottling(throttleController, proxy, config);
            proxy.setThrottleEnabled(true);
        } else {
            proxy.setThrottleEnabled(false);
        }
    }

    @Override
    public final void setActive(boolean b) {
        proxy.setInterceptEnabled(b);
    }

    @Override
    public final void addHosts(Collection<? extends ProxyHost> hosts) {
        proxy.setHosts(hosts);
    }

    @Override
    public final void removeHosts(Collection<? extends ProxyHost> hosts) {
        proxy.notifyMatchingHosts(hosts);
    }

    @Override
    public final void setPort(int i) throws IOException {
        proxy.start(i);
        // The property takes the port the interceptor reports after starting, not the argument
        // that was passed in.
        System.setProperty("proxyPort", "" + proxy.getPort());
    }

    @Override
    public final void stop() throws IOException {
        proxy.stop();
    }

    @Override
    public final int getPort() {
        return proxy.getPort();
    }

    @Override
    public final boolean isRunning() {
        return proxy.isRunning();
    }

    @Override
    public final void setLogging(boolean b) {
        proxy.setLogging(b);
    }
}
