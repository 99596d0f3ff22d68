package com.xk72.charles.tools.lib;

/**
 * A tool named in init.properties or supplied by a plugin. The context calls init once after
 * creating it, and update whenever its configuration changes.
 */
public interface CharlesTool {

    void init();

    String getName();

    void update();

    boolean isSupportsActivate();

    /**
     * isSupportsActivate tells whether switching applies at all; this tells whether it is possible
     * right now.
     */
    boolean isActivatable();

    boolean isActive();

    void activate(boolean active);
}
