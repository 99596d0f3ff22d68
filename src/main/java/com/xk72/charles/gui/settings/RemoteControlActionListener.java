/*
 * Applies the remote control settings as soon as an action fires on the attached control, by
 * calling the panel's apply method.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoteControlActionListener implements ActionListener {
    private RemoteControlSettingsPanel panel;

    RemoteControlActionListener(RemoteControlSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        this.panel.apply();
    }
}
