package com.xk72.charles.tools;

import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

/**
 * Holds the tool's on/off switch and tells listeners of the "toolEnabled" property when it
 * changes.
 */
public abstract class AbstractEnabledToolConfiguration extends AbstractConfiguration implements EnabledToolConfiguration {
    private boolean toolEnabled;

    @Override
    public boolean isToolEnabled() {
        return toolEnabled;
    }

    @Override
    public void setToolEnabled(boolean toolEnabled) {
        boolean old = this.toolEnabled;
        // The field is set first, so listeners reading the configuration see the new value.
        this.toolEnabled = toolEnabled;
        firePropertyChange("toolEnabled", old, toolEnabled);
    }
}
