package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

/**
 * A tool configuration with an on/off switch; a filter tool is installed while it is on.
 */
public interface EnabledToolConfiguration extends Configuration {

    /**
     * The same switch decides whether the tool's filter is installed.
     */
    boolean isToolEnabled();

    void setToolEnabled(boolean toolEnabled);
}
