/*
 * Settings panel titled "Warnings" with two checkboxes for the session save and clear prompts,
 * plus a reset button. The constructor copies both flags from the user-interface configuration
 * into the boxes. save writes them back and always returns true. The button's action receives this
 * panel, and main opens the panel on its own through test.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class PromptsSettingsPanel extends SettingsPanel
{
    private final JCheckBox bPromptToSaveSessions = new JCheckBox("Prompt to save sessions");
    private final JCheckBox bPromptToClearSessions = new JCheckBox("Warn when clearing a session");
    private final JButton bResetWarnings = new JButton("Reset Warnings");
    
    public PromptsSettingsPanel()
    {
        super("Warnings");
                
        final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        bPromptToSaveSessions.setSelected(ui.isPromptToSaveSessions());
        bPromptToClearSessions.setSelected(ui.isPromptToClearSession());
        
        bResetWarnings.addActionListener(new PromptsClearWarningsAction(this));
        
        add(bPromptToSaveSessions);
        add(bPromptToClearSessions);
        // The constraints stop the button from stretching across the panel and give it at least
        // the standard button width.
        add(bResetWarnings, "grow 0, wmin button");
    }
    
    public boolean save()
    {
        final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        ui.setPromptToSaveSessions(bPromptToSaveSessions.isSelected());
        ui.setPromptToClearSession(bPromptToClearSessions.isSelected());
        return true;
    }

    public static void main(final String[] args) { new PromptsSettingsPanel().test(); }    
}
