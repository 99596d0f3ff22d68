/*
 * Holds the start-up options as bean properties, each setter reporting the old and new value under
 * the field's name. It has no init override, so unlike the other configurations nothing here is
 * replaced when null; the level, last check date, profile and directory all start null and callers
 * must allow for that.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;
import java.util.logging.Level;

/**
 * Settings read when the program starts: logging level, throttling, update checks, the window
 * state, the current profile and the last directory used in a file chooser.
 */
@XStreamAlias("startupConfiguration")
public class StartupConfiguration extends AbstractConfiguration {
    private Level loggingLevel;
    private boolean throttling;
    /**
     * Update checks and a new session at start are on by default; throttling and full screen are
     * off.
     */
    private boolean checkUpdates = true;
    /**
     * Null until setLastCheckUpdates is called.
     */
    private Date lastCheckUpdates;
    private boolean newSession = true;
    private boolean fullscreen;
    private String currentProfile;
    private String currentDirectory;

    public Level getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(Level loggingLevel) {
        Level old = this.loggingLevel;
        this.loggingLevel = loggingLevel;
        firePropertyChange("loggingLevel", old, loggingLevel);
    }

    public boolean isThrottling() {
        return throttling;
    }

    public void setThrottling(boolean throttling) {
        boolean old = this.throttling;
        this.throttling = throttling;
        firePropertyChange("throttling", old, throttling);
    }

    public boolean isCheckUpdates() {
        return checkUpdates;
    }

    public void setCheckUpdates(boolean checkUpdates) {
        boolean old = this.checkUpdates;
        this.checkUpdates = checkUpdates;
        firePropertyChange("checkUpdates", old, checkUpdates);
    }

    /**
     * Returns the stored Date itself; as Date is mutable, changing it alters this configuration
     * without an event.
     */
    public Date getLastCheckUpdates() {
        return lastCheckUpdates;
    }

    /**
     * The caller's Date is stored by reference, so later changes to it show up here without an
     * event.
     */
    public void setLastCheckUpdates(Date lastCheckUpdates) {
        Date old = this.lastCheckUpdates;
        this.lastCheckUpdates = lastCheckUpdates;
        firePropertyChange("lastCheckUpdates", old, lastCheckUpdates);
    }

    public boolean isNewSession() {
        return newSession;
    }

    public void setNewSession(boolean newSession) {
        boolean old = this.newSession;
        this.newSession = newSession;
        firePropertyChange("newSession", old, newSession);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        boolean old = this.fullscreen;
        this.fullscreen = fullscreen;
        firePropertyChange("fullscreen", old, fullscreen);
    }

    public String getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(String currentProfile) {
        String old = this.currentProfile;
        this.currentProfile = currentProfile;
        firePropertyChange("currentProfile", old, currentProfile);
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * The directory is a plain string; no check is made that it names an existing directory.
     */
    public void setCurrentDirectory(String currentDirectory) {
        String old = this.currentDirectory;
        this.currentDirectory = currentDirectory;
        firePropertyChange("currentDirectory", old, currentDirectory);
    }
}
