/*
 * Holds the session limits and two host pattern lists, an include list and an ignore list, as bean
 * properties that report each change under the field's name. init first recreates either list if
 * it is null and only then initialises both, so the init calls cannot meet a null list.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * What is recorded: the hosts to include and to ignore, and the limits on the session size.
 */
@XStreamAlias("recordingConfiguration")
public class RecordingConfiguration extends AbstractConfiguration {
    /** The most transactions kept in a session; 0 keeps all. */
    private int maxTransactions;
    /** The most WebSocket messages kept for a transaction; -1 keeps all. */
    private int maxWebSocketMessages = -1;
    /** The largest body kept, in megabytes; 0 keeps all. */
    private int limit;
    /**
     * Both lists start empty and are separate objects, so a pattern added to one does not appear
     * in the other.
     */
    private LocationPatternConfiguration recordHosts = new LocationPatternConfiguration();
    private LocationPatternConfiguration ignoreHosts = new LocationPatternConfiguration();

    @Override
    public void init() {
        super.init();
        if (recordHosts == null) {
            recordHosts = new LocationPatternConfiguration();
        }
        if (ignoreHosts == null) {
            ignoreHosts = new LocationPatternConfiguration();
        }
        recordHosts.init();
        ignoreHosts.init();
    }

    public int getMaxTransactions() {
        return maxTransactions;
    }

    /**
     * Any int is stored unchecked, so a negative count is kept as given.
     */
    public void setMaxTransactions(int maxTransactions) {
        int old = this.maxTransactions;
        this.maxTransactions = maxTransactions;
        firePropertyChange("maxTransactions", old, maxTransactions);
    }

    public int getMaxWebSocketMessages() {
        return maxWebSocketMessages;
    }

    public void setMaxWebSocketMessages(int maxWebSocketMessages) {
        int old = this.maxWebSocketMessages;
        this.maxWebSocketMessages = maxWebSocketMessages;
        firePropertyChange("maxWebSocketMessages", old, maxWebSocketMessages);
    }

    public int getLimit() {
        return limit;
    }

    /**
     * The limit is stored in megabytes as set, with no conversion to bytes here.
     */
    public void setLimit(int limit) {
        int old = this.limit;
        this.limit = limit;
        firePropertyChange("limit", old, limit);
    }

    public LocationPatternConfiguration getRecordHosts() {
        return recordHosts;
    }

    /**
     * The given list is stored as is, without init, so a list passed here keeps any null entries
     * until the next init call.
     */
    public void setRecordHosts(LocationPatternConfiguration recordHosts) {
        LocationPatternConfiguration old = this.recordHosts;
        this.recordHosts = recordHosts;
        firePropertyChange("recordHosts", old, recordHosts);
    }

    public LocationPatternConfiguration getIgnoreHosts() {
        return ignoreHosts;
    }

    public void setIgnoreHosts(LocationPatternConfiguration ignoreHosts) {
        LocationPatternConfiguration old = this.ignoreHosts;
        this.ignoreHosts = ignoreHosts;
        firePropertyChange("ignoreHosts", old, ignoreHosts);
    }
}
