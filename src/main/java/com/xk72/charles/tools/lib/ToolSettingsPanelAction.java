/*
 * Opens a settings dialog for a tool, titled with the tool's name and showing a new settings panel
 * each time; showApply decides whether the dialog shows an Apply button.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the tool's settings panel in a settings dialog, optionally with an Apply button.
 */
public class ToolSettingsPanelAction extends AbstractAction {
    private final SettingsPanelTool tool;
    private final boolean showApply;

    public ToolSettingsPanelAction(SettingsPanelTool tool) {
        this(tool, false);
    }

    public ToolSettingsPanelAction(SettingsPanelTool tool, boolean showApply) {
        super(tool.getSettingsPanelActionName());
        this.tool = tool;
        this.showApply = showApply;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Walks from the focused window up through its owners to the nearest Frame, so a dialog
        // opened from inside another dialog is still owned by the frame. With no focused frame,
        // the owner is null.
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (window != null && !(window instanceof Frame)) {
            window = window.getOwner();
        }
        SettingsDialog dialog = new SettingsDialog((Frame) window, tool.getName(), tool.getSettingsPanel());
        dialog.setShowApply(showApply);
        dialog.setVisible(true);
    }
}
