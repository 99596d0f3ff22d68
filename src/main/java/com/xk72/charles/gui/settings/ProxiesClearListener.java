/*
 * Turns off the SOCKS proxy option, then passes each of the Windows, macOS and Firefox integration
 * panels to selectHttpProxyMode in turn.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxiesClearListener implements ActionListener {
    private ProxySettingsPanel proxyPanel;
    private ProxySettingsPanel.ProxiesPanel proxiesPanel;

    ProxiesClearListener(ProxySettingsPanel.ProxiesPanel proxiesPanel, ProxySettingsPanel proxyPanel) {
        this.proxiesPanel = proxiesPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        this.proxiesPanel.enableSOCKSProxy.setSelected(false);
        // Each platform panel is handled in its own call, so a panel not listed here keeps its
        // current mode.
        this.proxiesPanel.selectHttpProxyMode(this.proxiesPanel.settingsPanel.windowsPanel);
        this.proxiesPanel.selectHttpProxyMode(this.proxiesPanel.settingsPanel.macOSXPanel);
        this.proxiesPanel.selectHttpProxyMode(this.proxiesPanel.settingsPanel.firefoxPanel);
    }
}
