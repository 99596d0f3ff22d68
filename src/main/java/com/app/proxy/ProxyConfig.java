package com.app.proxy;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The settings of one external (upstream) proxy, as kept in the configuration: it is in use once a
 * host and a port are set.
 */
@XStreamAlias("proxyConfig")
public class ProxyConfig implements ProxyAuthInfo, Cloneable {
    /**
     * Null means the flag was never set; isActive then derives it from host and port.
     */
    private Boolean active;
    private String host;
    private int port;
    private boolean requiresAuthentication;
    private String domain;
    private String username;
    private String password;

    @Override
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** The proxy host's address, looked up now; null when it cannot be resolved. */
    @Override
    public InetAddress getInetAddress() {
        try {
            // A null host gives the loopback address; each call may do a name lookup.
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * As set in the settings; a configuration saved without the flag is active once a host and a
     * port are set.
     */
    @Override
    public boolean isActive() {
        // Example: host " " with port 8080 is inactive, because the trimmed host is empty. Once
        // setActive is called, host and port no longer matter.
        return active != null ? active.booleanValue() : host != null && host.trim().length() > 0 && port > 0;
    }

    public void setActive(boolean active) {
        this.active = Boolean.valueOf(active);
    }

    @Override
    public boolean isRequiresAuthentication() {
        return requiresAuthentication;
    }

    public void setRequiresAuthentication(boolean requiresAuthentication) {
        this.requiresAuthentication = requiresAuthentication;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A copy to edit, so the configuration changes only when the copy is stored back.
     */
    public ProxyConfig getMutable() {
        try {
            // A shallow copy; every field is a primitive, a String or a Boolean, so editing the
            // copy leaves the original unchanged.
            return (ProxyConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
