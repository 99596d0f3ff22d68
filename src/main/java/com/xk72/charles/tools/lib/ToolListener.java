package com.xk72.charles.tools.lib;

/**
 * Told when a tool is switched on or off, so menus and buttons can follow its state.
 */
public interface ToolListener {

    /**
     * Can come more than once; PortForwardingTool fires it on every update while on.
     */
    void toolActivated(CharlesTool tool);

    void toolDeactivated(CharlesTool tool);
}
