/*
 * Holds an on/off flag, a map from protocol name to proxy settings, a list of bypass domains and a
 * localhost bypass flag. init restores empty collections when either collection is null. The flag
 * and list setters swap the value and report old and new. Proxy settings are reached by protocol
 * through getConfiguration and setConfiguration.
 */
package com.xk72.charles.config;

import com.app.proxy.ProxyConfig;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The upstream proxies to use, one for each protocol ("http", "https", "socks"), and the hosts
 * that go direct.
 */
@XStreamAlias("externalProxyConfiguration")
public class ExternalProxyConfiguration extends AbstractConfiguration {
    private boolean enabled;
    private Map<String, ProxyConfig> configurations = new HashMap<String, ProxyConfig>();
    private List<String> bypassDomains = new ArrayList<String>();
    private boolean alwaysBypassLocalhost = true;

    @Override
    public void init() {
        super.init();
        if (configurations == null) {
            configurations = new HashMap<String, ProxyConfig>();
        }
        if (bypassDomains == null) {
            bypassDomains = new ArrayList<String>();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        firePropertyChange("enabled", old, enabled);
    }

    /**
     * A protocol with no proxy set yet gets an empty one, so the result is never null.
     */
    public ProxyConfig getConfiguration(String protocol) {
        // The first call for a protocol adds an empty ProxyConfig to the map without reporting a
        // change. Later calls return that same object, so edits made to it are not reported
        // either. Example: calling getConfiguration("socks") twice returns one object.
        ProxyConfig config = configurations.get(protocol);
        if (config == null) {
            config = new ProxyConfig();
            configurations.put(protocol, config);
        }
        return config;
    }

    public void setConfiguration(String protocol, ProxyConfig config) {
        // put returns the previous entry, or null, and that becomes the old value. The property
        // name is "configuration" for every protocol, so the name alone does not tell listeners
        // which protocol changed.
        ProxyConfig old = configurations.put(protocol, config);
        firePropertyChange("configuration", old, config);
    }

    public List<String> getBypassDomains() {
        return bypassDomains;
    }

    /**
     * Stored as given. A null set here stays null until init runs again.
     */
    public void setBypassDomains(List<String> bypassDomains) {
        List<String> old = this.bypassDomains;
        this.bypassDomains = bypassDomains;
        firePropertyChange("bypassDomains", old, bypassDomains);
    }

    public boolean isAlwaysBypassLocalhost() {
        return alwaysBypassLocalhost;
    }

    public void setAlwaysBypassLocalhost(boolean alwaysBypassLocalhost) {
        boolean old = this.alwaysBypassLocalhost;
        this.alwaysBypassLocalhost = alwaysBypassLocalhost;
        firePropertyChange("alwaysBypassLocalhost", old, alwaysBypassLocalhost);
    }
}
