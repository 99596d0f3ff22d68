/*
 * Empties the collection of warnings the user has already seen, so any warning in it can be shown
 * again.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PromptsClearWarningsAction implements ActionListener {
    private PromptsSettingsPanel panel;

    PromptsClearWarningsAction(PromptsSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The configuration is changed in place, and nothing in this method saves it to disk.
        this.panel.ctx.getConfiguration().getUserInterfaceConfiguration().getWarningsSeen().clear();
    }
}
