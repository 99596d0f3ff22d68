package com.app.proxy;

import java.net.InetAddress;

/**
 * One external (upstream) proxy: where it is, whether it is on, and its credentials.
 */
public interface ProxyAuthInfo {
    String getHost();

    /**
     * In ProxyConfig, zero or less counts as unset.
     */
    int getPort();

    InetAddress getInetAddress();

    boolean isActive();

    /**
     * When true, getUsername and getPassword hold the credentials.
     */
    boolean isRequiresAuthentication();

    /** The NTLM domain, or null. */
    String getDomain();

    String getUsername();

    String getPassword();
}
