package com.xk72.lib;

import com.xk72.charles.config.AbstractConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Passes a configuration's property changes on to a listener that is held only weakly, so the
 * configuration does not keep the listener alive.
 */
public final class ConfigPropertyBinding extends WeakConfigListener<PropertyChangeListener> {

    /**
     * The target is held weakly. The caller must keep its own strong reference, or events stop
     * arriving once the target is collected.
     */
    public ConfigPropertyBinding(AbstractConfiguration configuration, PropertyChangeListener target) {
        super(configuration, target);
    }

    @Override
    public void onPropertyChanged(PropertyChangeListener target, PropertyChangeEvent event) {
        target.propertyChange(event);
    }
}
