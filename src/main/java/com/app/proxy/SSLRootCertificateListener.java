package com.app.proxy;

import com.xk72.net.ProxyHost;

import java.util.Collection;

/**
 * External proxy configuration given to a proxy server: the upstream proxy per protocol and the
 * hosts that bypass it.
 */
public interface SSLRootCertificateListener {
    ProxyAuthInfo getProxy(String protocol);

    /**
     * When true, local hosts bypass the upstream proxy.
     */
    boolean isBypassLocalhost();

    /**
     * Hosts whose requests do not go through the upstream proxy.
     */
    Collection<? extends ProxyHost> getBypassHosts();
}
