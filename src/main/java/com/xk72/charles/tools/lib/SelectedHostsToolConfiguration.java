/*
 * Stored settings for a tool that can be enabled and limited to selected locations; XStream
 * serializes it under the alias selectedHostsTool. It keeps two booleans plus a location pattern
 * configuration, and the deprecated setters map an older mode number or flag onto those booleans.
 * selectLocation and deselectLocation edit the pattern list in place. They then pass the list to
 * setLocations, which fires a "locations" property change.
 */
package com.xk72.charles.tools.lib;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.ProxyHost;

import java.util.Collection;

@XStreamAlias("selectedHostsTool")
public class SelectedHostsToolConfiguration extends AbstractConfiguration implements EnabledToolConfiguration, LocationUsingToolConfiguration {
    private boolean toolEnabled;
    private boolean useSelectedLocations;
    /**
     * Starts as an empty pattern configuration, so it is non-null unless setLocations is given
     * null.
     */
    private LocationPatternConfiguration locations = new LocationPatternConfiguration();
    @Deprecated
    private static final int MODE_DISABLED = 0;
    @Deprecated
    private static final int MODE_ENABLED = 1;
    @Deprecated
    private static final int MODE_SELECTED = 2;

    public void init() {
        super.init();
        locations.initPatterns();
    }

    public boolean selectLocation(Location l) {
        LocationPatternConfiguration lpc = getLocations();
        ProxyHost existingMatchingHost;
        // Example: if no pattern matches l, a new pattern for l is appended and true is returned.
        if ((existingMatchingHost = LocationMatcher.findMatch(l, lpc.getLocationPatterns(), false)) == null) {
            lpc.addLocationPattern(new DefaultLocationMatch(l));
            setLocations(lpc);
            return true;
        }
        if (!existingMatchingHost.isEnabled()) {
            // A disabled match is re-enabled when its location equals l; if it is some other
            // pattern, a new pattern for l is added instead.
            if (existingMatchingHost.getLocation() != null && existingMatchingHost.getLocation().equals(l)) {
                existingMatchingHost.setEnabled(true);
            } else {
                lpc.addLocationPattern(new DefaultLocationMatch(l));
            }
            setLocations(lpc);
            return true;
        }
        // An enabled match already covers l, so nothing changes and false reports that the
        // selection was already in effect.
        return false;
    }

    public boolean deselectLocation(Location l) {
        LocationPatternConfiguration lpc = getLocations();
        ProxyHost existingMatchingHost;
        // Removes the entry returned by findExactMatch and republishes the list; when there is no
        // such entry, the list is left untouched.
        if ((existingMatchingHost = LocationMatcher.findExactMatch(l, lpc.getLocationPatterns())) != null) {
            lpc.removeLocationPattern(existingMatchingHost);
            setLocations(lpc);
            return true;
        }
        return true;
    }

    @Deprecated
    public void setEnabled(boolean b) {
        // Turning on chooses mode 2 whenever a locations object exists, which is the default, so
        // useSelectedLocations becomes true. Mode 1 is chosen only when locations is null. A call
        // that does not change the enabled state does nothing.
        if (b && !isToolEnabled()) {
            if (locations == null) {
                setMode(1);
            } else {
                setMode(2);
            }
        } else if (!b && isToolEnabled()) {
            setMode(0);
        }
    }

    @Override
    public boolean isToolEnabled() {
        return toolEnabled;
    }

    @Override
    public void setToolEnabled(boolean toolEnabled) {
        this.toolEnabled = toolEnabled;
    }

    public boolean isUseSelectedLocations() {
        return useSelectedLocations;
    }

    public void setUseSelectedLocations(boolean useSelectedLocations) {
        this.useSelectedLocations = useSelectedLocations;
    }

    @Deprecated
    public void setSelectedHosts(boolean selectedHosts) {
        setUseSelectedLocations(selectedHosts);
    }

    public LocationPatternConfiguration getLocations() {
        return locations;
    }

    @Override
    public Collection<? extends ProxyHost> getUsedLocations() {
        return locations.getLocationPatterns();
    }

    public void setLocations(LocationPatternConfiguration locations) {
        this.locations = locations;
        if (propertyChangeSupport != null) {
            // The old value is passed as null, so PropertyChangeSupport fires even when the same
            // object is set again after an in-place edit.
            propertyChangeSupport.firePropertyChange("locations", null, locations);
        }
    }

    @Deprecated
    public LocationPatternConfiguration getHosts() {
        return locations;
    }

    @Deprecated
    public void setMode(int mode) {
        // Mode numbers other than 0, 1 and 2 match no case and leave both flags unchanged.
        switch (mode) {
            case MODE_DISABLED:
                toolEnabled = false;
                useSelectedLocations = false;
                break;
            case MODE_ENABLED:
                toolEnabled = true;
                useSelectedLocations = false;
                break;
            case MODE_SELECTED:
                toolEnabled = true;
                useSelectedLocations = true;
                break;
        }
    }
}
