package com.xk72.charles.gui.lib;

/**
 * Single callback that hands the implementer an ActionRegistry to switch actions on.
 */
public interface Savable
{
    public void switchActions(ActionRegistry registry);
}
