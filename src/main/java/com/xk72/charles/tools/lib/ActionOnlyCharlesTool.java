package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

/**
 * A tool that only runs an action from the menu; it has no state to switch on and no
 * configuration.
 */
public abstract class ActionOnlyCharlesTool extends AbstractCharlesTool {

    public ActionOnlyCharlesTool(String name) {
        super(name);
    }

    @Override
    public boolean isSupportsActivate() {
        // Both false, so the tool can never be switched on.
        return false;
    }

    @Override
    public boolean isActivatable() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void activate(boolean b) {
    }

    @Override
    public void update() {
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        // Null means there is no configuration class.
        return null;
    }
}
