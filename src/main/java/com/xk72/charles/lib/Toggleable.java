/*
 * Declares a readable and writable enabled flag for objects that can be switched on or off.
 */
package com.xk72.charles.lib;

public interface Toggleable
{
    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean enabled);
}
