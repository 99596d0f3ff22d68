/*
 * Checkbox menu item that runs a tool's action and keeps its tick in step with the tool's active
 * state both ways. An item listener corrects the tick after each toggle, and a tool listener
 * updates it when the tool is activated or deactivated elsewhere.
 */
package com.xk72.charles.tools.gui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

public class ToolCheckBoxMenuItem extends JCheckBoxMenuItem {
    public ToolCheckBoxMenuItem(CharlesGUITool tool) {
        this(tool, false);
    }

    public ToolCheckBoxMenuItem(CharlesGUITool tool, boolean showAccelerator) {
        super(tool.getAction());
        setSelected(tool.isActive());
        addItemListener(new MenuItemSyncListener(this, tool));
        tool.addToolListener(new MenuItemToolListener(this));
        KeyStroke accelerator;
        // The shortcut is installed only when requested and the tool's accelerator is non-null.
        if (showAccelerator && (accelerator = tool.getAccelerator()) != null) {
            setAccelerator(accelerator);
        }
    }
}
