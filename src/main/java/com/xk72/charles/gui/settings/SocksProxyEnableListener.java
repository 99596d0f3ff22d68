/*
 * Action listener that switches the SOCKS proxy on. It ticks the ProxiesPanel's enableSOCKSProxy
 * checkbox, then applies selectSocksProxyMode to the Windows, macOS and Firefox panels held by
 * that panel's settings panel.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SocksProxyEnableListener implements ActionListener {
   private ProxySettingsPanel proxySettingsPanel;
   private ProxySettingsPanel.ProxiesPanel proxiesPanel;

   SocksProxyEnableListener(ProxySettingsPanel.ProxiesPanel panel, ProxySettingsPanel settingsPanel) {
      this.proxiesPanel = panel;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      this.proxiesPanel.enableSOCKSProxy.setSelected(true);
      this.proxiesPanel.selectSocksProxyMode(this.proxiesPanel.settingsPanel.windowsPanel);
      this.proxiesPanel.selectSocksProxyMode(this.proxiesPanel.settingsPanel.macOSXPanel);
      this.proxiesPanel.selectSocksProxyMode(this.proxiesPanel.settingsPanel.firefoxPanel);
   }
}
