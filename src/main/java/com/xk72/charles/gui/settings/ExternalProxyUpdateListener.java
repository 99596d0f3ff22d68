/*
 * Refreshes the external proxy form by calling the panel's updateForm each time an action fires on
 * the control this listener is attached to.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExternalProxyUpdateListener implements ActionListener {

    private ExternalProxySettingsPanel panel;

    ExternalProxyUpdateListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        this.panel.updateForm();
    }
}
