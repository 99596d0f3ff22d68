/*
 * Holds one pattern list of hosts; init replaces a null list with an empty one before initialising
 * it, and setHosts reports each replacement as a "hosts" property change carrying the old and new
 * list.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The hosts the session views focus on.
 */
@XStreamAlias("focusConfiguration")
public class FocusConfiguration extends AbstractConfiguration {
    private LocationPatternConfiguration hosts = new LocationPatternConfiguration();

    @Override
    public void init() {
        super.init();
        if (hosts == null) {
            hosts = new LocationPatternConfiguration();
        }
        hosts.init();
    }

    public LocationPatternConfiguration getHosts() {
        return hosts;
    }

    public void setHosts(LocationPatternConfiguration hosts) {
        LocationPatternConfiguration old = this.hosts;
        this.hosts = hosts;
        firePropertyChange("hosts", old, hosts);
    }
}
