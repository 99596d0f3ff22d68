/*
 * Allows the minimise-to-tray option only while the show-tray-icon box is ticked, and recomputes
 * this on every state change.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TrayIconStateListener implements ChangeListener {
    private UISettingsPanel panel;

    TrayIconStateListener(UISettingsPanel uiSettingsPanel) {
        this.panel = uiSettingsPanel;
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        this.panel.bMinimiseToTray.setEnabled(this.panel.bShowTrayIcon.isSelected());
    }
}
