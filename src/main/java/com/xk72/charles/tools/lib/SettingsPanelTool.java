/*
 * Tool base whose action opens a settings panel. getAction creates one ToolSettingsPanelAction for
 * this tool on first use and returns that same instance afterwards.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.Action;

public abstract class SettingsPanelTool extends AbstractCharlesTool {
    protected ToolSettingsPanelAction settingsPanelAction;

    public SettingsPanelTool(String name) {
        super(name);
    }

    public abstract SettingsPanel getSettingsPanel();

    public Action getAction() {
        if (settingsPanelAction == null) {
            settingsPanelAction = new ToolSettingsPanelAction(this);
        }
        return settingsPanelAction;
    }

    public abstract boolean hasSettingsPanel();

    public String getSettingsPanelActionName() {
        if (hasSettingsPanel()) {
            // The trailing ellipsis marks an action that opens a panel; tools without a panel show
            // the bare name.
            return getName() + "\u2026";
        }
        return getName();
    }
}
