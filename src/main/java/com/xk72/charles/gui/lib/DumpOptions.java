package com.xk72.charles.gui.lib;

/**
 * Mutable holder for a single boolean option, false by default.
 */
public final class DumpOptions
{
    public boolean flag = false;

    public DumpOptions()
    {
        super();
    }
}
