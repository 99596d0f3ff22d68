package com.app.proxy;

/**
 * Gives the external (upstream) proxy used for a protocol and whether a host goes through it.
 */
public interface AuthInfoProvider {
    ProxyAuthInfo getExternalProxy(String protocol);

    /**
     * Decides per host and protocol whether to use getExternalProxy.
     */
    boolean useExternalProxy(String host, String protocol);
}
