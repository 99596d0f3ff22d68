package com.xk72.charles.tools.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * A tool shown in a menu: its action opens it, and listeners hear when it is switched on or off.
 */
public interface CharlesGUITool extends CharlesTool {

    /**
     * Run when the tool's menu item is chosen.
     */
    Action getAction();

    /**
     * May be null when the tool has no shortcut.
     */
    KeyStroke getAccelerator();

    /**
     * Listeners get toolActivated and toolDeactivated as the tool is switched on and off.
     */
    void addToolListener(ToolListener listener);

    void removeToolListener(ToolListener listener);
}
