package com.xk72.charles.gui.session;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeFilter;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A registry class that allows for location filters to be set and matched, notifying its listeners
 * whenever the filters change
 */
public final class LocationFilterRegistry implements ModelNodeFilter {

    /**
     * Location Pattern configuration that contains all location filters
     */
    private volatile LocationPatternConfiguration configuration = new LocationPatternConfiguration();

    /**
     * A list of filter listeners that are notified when a filter change occurs
     */
    private volatile List<FilterChangeListener> listeners = Collections.emptyList();

    /**
     * Sets the filter configuration
     *
     * @param configuration the filter configuration
     */
    public final void setConfiguration(LocationPatternConfiguration configuration) {
        // first, set up a copy of the location patterns given
        synchronized (this.configuration) {
            this.configuration = configuration.copy();
        }
        // then, notify all listeners of a filter change
        for (final FilterChangeListener filterChangeListener : listeners) {
            filterChangeListener.filterChanged();
        }
    }

    /**
     * This method and hasPatterns are not called within this class.
     */
    private LocationPatternConfiguration getConfiguration() {
        return configuration;
    }

    private boolean hasPatterns() {
        if (!configuration.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the given host matches any of the specified filters
     *
     * @param host the host to be matched
     * @return <code>true</code> on filter match, <code>false</code> otherwise
     */
    public final boolean matches(Host host) {
        final String protocol = host.getProtocol();
        final String hostName = host.getHostName();
        final int port = host.getActualPort();
        // The host-level location passes null for the path and query, so matching depends only on
        // protocol, host name and actual port.
        final Location location = new Location(protocol, hostName, port, null, null);
        // The third argument to findMatch is true in both matches methods.
        return LocationMatcher.findMatch(location, configuration.getLocationPatterns(), true) != null;
    }

    /**
     * Returns <code>true</code> if the given transaction matches any of the specified filters
     *
     * @param transaction the transaction to be matched
     * @return <code>true</code> on filter match, <code>false</code> otherwise
     */
    public final boolean matches(Transaction transaction) {
        final String protocol = transaction.getProtocol();
        final String hostName = transaction.getHost();
        final int port = transaction.getActualPort();
        final Location location = new Location(protocol, hostName, port, null, null);
        return LocationMatcher.findMatch(location, configuration.getLocationPatterns(), true) != null;
    }

    /**
     * Accepts the transactions whose host matches the filters, for the focused sequence view
     */
    @Override
    public final boolean accept(ModelNode modelNode) {
        return modelNode instanceof Transaction && matches((Transaction) modelNode);
    }

    /**
     * Adds a filter change listener to the registry
     *
     * @param filterChangeListener the filter change listener
     */
    public final void addFilterListener(FilterChangeListener filterChangeListener) {
        // The lock is on the current list object, which is replaced inside the block. A concurrent
        // add or remove may therefore lock a different list and one change can be lost.
        synchronized (listeners) {

            // create a shallow copy of the current filter listener list and add the new listener
            final List newListeners = new ArrayList(listeners.size() + 1);
            newListeners.addAll(listeners);
            newListeners.add(filterChangeListener);

            // the new list is set, then.
            listeners = newListeners;
        }
    }

    /**
     * Removes a filter change listener from the registry
     *
     * @param filterChangeListener the filter to be removed
     */
    public final void removeFilterListener(FilterChangeListener filterChangeListener) {
        synchronized (listeners) {

            // Removing a listener that is not registered changes nothing. Adding a listener twice
            // registers it twice, and each removal takes out only one copy.
            if (!listeners.contains(filterChangeListener)) {
                return;
            }

            // create a shallow copy of the current filter listener list and remove the given listener
            final List newListeners = new ArrayList(listeners);
            newListeners.remove(filterChangeListener);

            // the new list is set, then
            listeners = newListeners;
        }
    }
}
