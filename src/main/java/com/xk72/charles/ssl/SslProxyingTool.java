/*
 * Turns SSL proxying on or off for a location by editing the SSL location patterns in the proxy
 * configuration. Locations are reduced to host patterns; selecting adds or re-enables a pattern,
 * deselecting removes an exact match. When either changes something, the proxy manager updates its
 * SSL locations and the configuration is saved.
 */
package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.ProxyHost;

public final class SslProxyingTool implements LocationSelectingTool {

    @Override
    public final String getName() {
        return "SSL Proxying";
    }

    @Override
    public final void activatePreferSelectedHosts() {
        // ignore
    }

    @Override
    public final boolean isSelectedLocation(Location location) {
        ProxyConfiguration proxyConfiguration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        Location hostPattern = location.toHostPattern();
        ProxyHost match = LocationMatcher.findMatch(hostPattern, proxyConfiguration.getSSLLocations().getLocationPatterns(), true);
        return (match != null);
    }

    @Override
    public final boolean selectLocation(Location location) {
        // Returns true only when the configuration changed; an already enabled match leaves
        // everything as it is and nothing is saved.
        boolean changed = enableLocation(location);
        if (changed) {
            CharlesContext.getInstance().getProxyManager().updateSSLLocations();
            CharlesContext.getInstance().saveConfig();
            return true;
        }
        return false;
    }

    private static boolean enableLocation(Location location) {
        ProxyConfiguration proxyConfiguration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        // Clones the pattern before clearing its protocol, so the Location returned by
        // toHostPattern is not modified.
        Location hostPattern = location.toHostPattern().clone();
        hostPattern.setProtocol(null);
        ProxyHost match = LocationMatcher.findMatch(hostPattern, proxyConfiguration.getSSLLocations().getLocationPatterns(), false);

        // Three cases change the configuration: no match adds a new pattern; a disabled match
        // equal to the host pattern is re-enabled; a disabled match for some other pattern is left
        // as it is, and an exact pattern is added beside it. An enabled match needs nothing, so
        // false is returned.
        if (match == null) {
            proxyConfiguration.getSSLLocations().addLocationPattern(new DefaultLocationMatch(hostPattern));
            return true;
        }

        if (!match.isEnabled()) {
            if (match.getLocation() != null && match.getLocation().equals(hostPattern)) {
                match.setEnabled(true);
            } else {
                proxyConfiguration.getSSLLocations().addLocationPattern(new DefaultLocationMatch(hostPattern));
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean deselectLocation(Location location) {
        boolean changed = removeLocation(location);
        if (changed) {
            CharlesContext.getInstance().getProxyManager().updateSSLLocations();
            CharlesContext.getInstance().saveConfig();
            return true;
        }
        return false;
    }

    private static boolean removeLocation(Location location) {
        ProxyConfiguration proxyConfiguration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        Location hostPattern = location.toHostPattern().clone();
        hostPattern.setProtocol(null);
        // If no pattern equals the host pattern exactly, nothing is removed and false is returned.
        ProxyHost match = LocationMatcher.findExactMatch(hostPattern, proxyConfiguration.getSSLLocations().getLocationPatterns());

        if (match != null) {
            proxyConfiguration.getSSLLocations().removeLocationPattern(match);
            CharlesContext.getInstance().getProxyManager().updateSSLLocations();
            CharlesContext.getInstance().saveConfig();
            return true;
        }
        return false;
    }
}
