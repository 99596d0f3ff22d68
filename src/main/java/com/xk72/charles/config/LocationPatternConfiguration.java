package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of location patterns, each of which can be switched on and off, e.g. the hosts to record
 * or to focus on.
 */
@XStreamAlias("locationPatterns")
public class LocationPatternConfiguration extends AbstractConfiguration {
    private List<ProxyHost> locationPatterns;

    public LocationPatternConfiguration() {
        this.locationPatterns = new ArrayList<ProxyHost>();
    }

    public LocationPatternConfiguration(List<? extends ProxyHost> locationPatterns) {
        // The entries are copied into a new list, so later adds and removes leave the caller's
        // list untouched.
        this.locationPatterns = new ArrayList<ProxyHost>(locationPatterns);
    }

    @Override
    public void init() {
        super.init();
        initPatterns();
    }

    /**
     * A list read back from a file may be missing, or hold entries whose class could not be
     * read; both are mended here so the list can be used.
     */
    public void initPatterns() {
        // After a missing list is replaced, the empty loop below calls remove(null) until it
        // returns false. Each call drops one null, so every null entry goes.
        if (locationPatterns == null) {
            locationPatterns = new ArrayList<ProxyHost>();
        }
        while (locationPatterns.remove(null)) ;
    }

    public List<ProxyHost> getLocationPatterns() {
        return locationPatterns;
    }

    public void addLocationPattern(ProxyHost pattern) {
        locationPatterns.add(pattern);
        // The list changes in place, so old and new would be the same object; null is passed as
        // the old value instead.
        firePropertyChange("locationPatterns", null, locationPatterns);
    }

    public void removeLocationPattern(ProxyHost pattern) {
        // Nothing is fired when the pattern was not in the list.
        if (locationPatterns.remove(pattern)) {
            firePropertyChange("locationPatterns", null, locationPatterns);
        }
    }

    public boolean containsPattern(ProxyHost pattern) {
        return locationPatterns.contains(pattern);
    }

    public boolean isEmpty() {
        return locationPatterns.isEmpty();
    }

    /**
     * True when at least one pattern is switched on.
     */
    public boolean hasLocations() {
        for (ProxyHost pattern : locationPatterns) {
            // This would throw on a null entry; initPatterns strips those.
            if (pattern.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy with its own list; the patterns themselves are shared.
     */
    public LocationPatternConfiguration copy() {
        return new LocationPatternConfiguration(locationPatterns);
    }
}
