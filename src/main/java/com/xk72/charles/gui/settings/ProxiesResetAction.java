/*
 * Resets the proxies panel to defaults by loading a newly constructed ProxyConfiguration. It then
 * configures the Windows, macOS and Firefox panels, each with a new IntegrationConfiguration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxiesResetAction implements ActionListener {

    private ProxySettingsPanel proxyPanel;
    private ProxySettingsPanel.ProxiesPanel proxiesPanel;

    ProxiesResetAction(ProxySettingsPanel.ProxiesPanel proxiesPanel, ProxySettingsPanel psp) {
        this.proxiesPanel = proxiesPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The default values are whatever the no-argument constructor of ProxyConfiguration sets.
        this.proxiesPanel.loadConfiguration(new ProxyConfiguration());
        // Each panel gets its own new instance, so the three panels never share one configuration
        // object.
        this.proxiesPanel.settingsPanel.windowsPanel.configure(new ProxyConfiguration.IntegrationConfiguration(), true);
        this.proxiesPanel.settingsPanel.macOSXPanel.configure(new ProxyConfiguration.IntegrationConfiguration(), true);
        this.proxiesPanel.settingsPanel.firefoxPanel.configure(new ProxyConfiguration.IntegrationConfiguration(), true);
    }
}
