/*
 * Adds or removes focus patterns for a set of hosts when a toggle menu item changes state. It then
 * hands the updated host patterns to the popup's focus manager and saves the configuration. On
 * selection, each host either re-enables an exact disabled pattern or gets a new pattern. On
 * deselection, the first pattern that matches each host is removed. Each host becomes a location
 * built from its protocol, host name and actual port.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.FocusConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.Host;
import com.xk72.net.ProxyHost;
import com.xk72.net.LocationMatcher;
import com.xk72.net.Location;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class FocusHostsToggleListener implements ItemListener {

    private Host[] hosts;
    private AbstractModelNodePopupMenu parentPopupMenu;

    FocusHostsToggleListener(AbstractModelNodePopupMenu parentPopupMenu, Host[] hosts) {
        this.parentPopupMenu = parentPopupMenu;
        this.hosts = hosts;
    }

    public final void itemStateChanged(ItemEvent itemEvent) {

        // The focus configuration is read once, and both branches edit its host patterns in place,
        // so setConfiguration and saveConfig below see those edits.
        FocusConfiguration focusConfig = CharlesContext.getInstance().getConfiguration().getFocusConfiguration();
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            for (Host host : hosts) {
                enableOrAddLocationPattern(focusConfig.getHosts(), new Location(host.getProtocol(), host.getHostName(), host.getActualPort(), null, null));
            }
        } else {
            for (Host host : hosts) {
                removeLocationPattern(focusConfig.getHosts(), new Location(host.getProtocol(), host.getHostName(), host.getActualPort(), null, null));
            }
        }

        // This runs after every host is handled in either branch, and the save comes last so the
        // stored config matches what the focus manager was given.
        parentPopupMenu.focusManager.setConfiguration(focusConfig.getHosts());
        CharlesContext.getInstance().saveConfig();
    }

    private static void enableOrAddLocationPattern(LocationPatternConfiguration locationPatternConfig, Location location) {

        ProxyHost mappedHost = LocationMatcher.findMatch(location, locationPatternConfig.getLocationPatterns(), false);

        // Only a disabled match whose location equals this one exactly is re-enabled. No match, an
        // enabled match, or a broader match whose location is null or different all lead to a new
        // exact pattern being added.
        if (mappedHost == null || mappedHost.isEnabled() || mappedHost.getLocation() == null || !mappedHost.getLocation().equals(location)) {
            // add a new pattern with this host address
            DefaultLocationMatch newLocationPattern = new DefaultLocationMatch(location);
            locationPatternConfig.addLocationPattern(newLocationPattern);
        } else {
            mappedHost.setEnabled(true);
        }
    }

    private static void removeLocationPattern(LocationPatternConfiguration locationPatternConfig, Location location) {
        // findMatch yields one pattern, so at most one pattern per host is removed per call, and
        // that pattern may be a broader one that merely matches this host.
        ProxyHost matchedHost = LocationMatcher.findMatch(location, locationPatternConfig.getLocationPatterns(), false);
        if (matchedHost != null) {
            locationPatternConfig.removeLocationPattern(matchedHost);
        }
    }
}
