package com.xk72.charles.config;

import java.beans.PropertyChangeListener;

/**
 * One section of the settings. Sections are saved with XStream and tell listeners when they are
 * changed.
 */
public interface Configuration {

    /**
     * Called after the section is created or read back from a file, before it is used.
     */
    void init();

    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Hears only changes to the named property, e.g. a section name such as "proxyConfiguration".
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
