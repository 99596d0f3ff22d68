/*
 * Declares lookups for shared actions and menus by string key, a check whether a Savable's frame
 * is selected, and a reset hook.
 */
package com.xk72.charles.gui.lib;

public interface ActionRegistry
{
    public static final String SAVE_ACTION = "save";
    public static final String CLOSE_ACTION = "close";
    public static final String SAVE_AS_ACTION = "saveas";

    public DelegateAction getAction(String key);

    public SwitchingMenu getMenu(String key);

    public boolean isFrameSelected(Savable savable);

    public void reset();
}
