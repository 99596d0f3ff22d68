/*
 * Base of the settings sections that tell listeners about property changes. The listener support
 * is transient, so a section read back without its constructor starts with it null. init and both
 * add methods create it on demand. The remove and fire methods do nothing until it exists.
 */
package com.xk72.charles.config;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the settings sections: holds the listeners, which are never saved.
 */
public abstract class AbstractConfiguration implements Configuration {

    protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * A section read back without running its constructor gets its listener support here.
     */
    public void init() {
        changeSupport();
    }

    /**
     * Creating the support lazily lets listeners be added even when init was not called after a
     * section was read back.
     */
    private PropertyChangeSupport changeSupport() {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        return propertyChangeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport().addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport().addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // With no support yet, no listener can have been added, so there is nothing to remove.
        if (propertyChangeSupport != null) {
            propertyChangeSupport.removePropertyChangeListener(listener);
        }
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (propertyChangeSupport != null) {
            propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
        }
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Firing is skipped rather than creating support, since a missing support means no
        // listener is registered.
        if (propertyChangeSupport != null) {
            propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }
}
