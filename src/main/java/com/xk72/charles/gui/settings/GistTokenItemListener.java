/*
 * Enables the enterprise URL field while the item is selected. When a token has been entered, it
 * also queues a token warning on every other event.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

final class GistTokenItemListener implements ItemListener {

    final GistIntegrationSettingsPanel panel;
    private boolean pending;

    GistTokenItemListener(GistIntegrationSettingsPanel panel) {
        this.panel = panel;
        // Starts as true, so the first event that has a non-empty token shows the warning.
        this.pending = true;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        this.panel.enterpriseURL.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        String test;
        if ((test = this.panel.token.getText()) == null || test.isEmpty()) {
            return;
        }
        // The flag flips on each event that has a token, so the 1st, 3rd, 5th and later such
        // events queue a warning.
        if (this.pending) {
            this.pending = false;
            // invokeLater runs the warning after the current event finishes dispatching.
            SwingUtilities.invokeLater(new GitHubTokenWarning(this));
        } else {
            this.pending = true;
        }
    }
}
