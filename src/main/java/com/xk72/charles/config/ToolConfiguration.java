package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of each tool, kept under the tool's name. A change to a tool's settings is passed
 * on to the listeners registered for that name.
 */
@XStreamAlias("toolConfiguration")
public class ToolConfiguration extends AbstractConfiguration {
    /**
     * A linked map keeps the tools in the order they were first stored, so init and getConfigs go
     * through them in that order.
     */
    private Map<String, Configuration> configs = new LinkedHashMap<String, Configuration>();

    /**
     * Not saved with the settings. init rebuilds one forwarder per tool after the configs are read
     * back.
     */
    private transient Map<String, PropertyChangeListener> forwarders;

    @Override
    public void init() {
        super.init();
        // A configuration that is read back can arrive with no map. An empty one is put in its
        // place.
        if (configs == null) {
            configs = new LinkedHashMap<String, Configuration>();
        }
        for (Map.Entry<String, Configuration> entry : configs.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().init();
                forward(entry.getKey(), entry.getValue());
            }
        }
    }

    public Configuration getConfig(String name) {
        return configs.get(name);
    }

    /**
     * Stores a tool's settings, replacing any it had, and tells that tool's listeners.
     */
    public void createConfig(String name, Configuration config) {
        Configuration old = configs.put(name, config);
        if (config != null) {
            config.init();
            forward(name, config);
        }
        firePropertyChange(name, old, config);
    }

    public Map<String, Configuration> getConfigs() {
        return configs;
    }

    private void forward(final String name, final Configuration config) {
        if (forwarders == null) {
            forwarders = new HashMap<String, PropertyChangeListener>();
        }
        PropertyChangeListener forwarder = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // The old value is left out so the event is never dropped as unchanged.
                firePropertyChange(name, null, config);
            }
        };
        // Only one forwarder is kept per name. The one it replaces is detached from every config
        // still in the map.
        PropertyChangeListener previous = forwarders.put(name, forwarder);
        if (previous != null) {
            for (Configuration c : configs.values()) {
                if (c != null) {
                    c.removePropertyChangeListener(previous);
                }
            }
        }
        config.addPropertyChangeListener(forwarder);
    }
}
