package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.tools.gui.CharlesGUITool;

/**
 * The breakpoints tool as the proxy menu sees it: a plain menu item with its accelerator, not a
 * check box.
 */
public interface IBreakpointsTool extends CharlesGUITool {
}
