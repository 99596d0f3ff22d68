/*
 * Holds the client address ranges as a list of strings, starting empty, and a warn flag that
 * starts true. Each setter stores the new value and then reports the old and new value under the
 * property's name.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * The client address ranges allowed to use the proxy, and whether to warn about others.
 */
@XStreamAlias("accessControlConfiguration")
public class AccessControlConfiguration extends AbstractConfiguration {
    private List<String> ipRanges = new ArrayList<String>();
    private boolean warn = true;

    public List<String> getIpRanges() {
        return ipRanges;
    }

    /**
     * The list is stored as given, not copied, so later edits to that list reach this section
     * without any event.
     */
    public void setIpRanges(List<String> ipRanges) {
        List<String> old = this.ipRanges;
        this.ipRanges = ipRanges;
        firePropertyChange("ipRanges", old, ipRanges);
    }

    public boolean isWarn() {
        return warn;
    }

    public void setWarn(boolean warn) {
        boolean old = this.warn;
        this.warn = warn;
        firePropertyChange("warn", old, warn);
    }
}
