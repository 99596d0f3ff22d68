package com.xk72.net;

/**
 * An entry in a list of locations (hosts, ports, paths) that can be switched on and off.
 */
public interface ProxyHost extends com.xk72.charles.lib.Toggleable {
    Location getLocation();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Declared public so an entry can be copied through this interface.
     */
    Object clone();
}
