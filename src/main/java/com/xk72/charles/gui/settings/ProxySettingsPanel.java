package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;
import com.xk72.charles.win32.Win32ProxyManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Owns the proxy settings sub-panels and refreshes all of them whenever a checkbox or button it
 * listens to fires.
 */
public final class ProxySettingsPanel implements ActionListener, ItemListener {

    final ProxySettingsPanel$ProxiesPanel proxiesPanel = new ProxySettingsPanel$ProxiesPanel(this);
    private final ProxySettingsPanel$OptionsPanel optionsPanel = new ProxySettingsPanel$OptionsPanel(this);
    final ProxySettingsPanel$WindowsPanel windowsPanel = new ProxySettingsPanel$WindowsPanel(this);
    final ProxySettingsPanel$MacOSXPanel macOSXPanel = new ProxySettingsPanel$MacOSXPanel(this);
    final ProxySettingsPanel$MozillaFirefoxPanel firefoxPanel = new ProxySettingsPanel$MozillaFirefoxPanel(this);

    public ProxySettingsPanel() {
        refreshPanels();
    }

    /**
     * Windows support is checked first, so when both platform integrations are available only the
     * Windows panel is shown. Proxies and options always come first and Firefox always comes last.
     */
    public final SettingsPanel[] getPanels() {
        if (Win32ProxyManager.isSupported()) {
            return new SettingsPanel[]{proxiesPanel, optionsPanel, windowsPanel, firefoxPanel};
        }

        if (MacOSIntegrationRegistry.isAvailable()) {
            return new SettingsPanel[]{proxiesPanel, optionsPanel, macOSXPanel, firefoxPanel};
        }

        return new SettingsPanel[]{proxiesPanel, optionsPanel, firefoxPanel};
    }

    /**
     * The Windows and macOS panels are refreshed even when getPanels leaves them out, because all
     * five panels are always built.
     */
    private void refreshPanels() {
        proxiesPanel.updateForm();
        windowsPanel.updateForm();
        macOSXPanel.updateForm();
        firefoxPanel.updateForm();
    }

    public final void itemStateChanged(ItemEvent e) {
        refreshPanels();
    }

    public final void actionPerformed(ActionEvent e) {
        refreshPanels();
    }

    // Re-applies the OS and browser proxy integrations while the proxy listens on a port.
    protected static boolean applySystemProxy() {
        // A port of -1 means that listener is not running. Integrations are re-applied only if the
        // HTTP or SOCKS listener is up, but the return value reflects the enabled flag alone.
        final boolean enable = CharlesContext.getInstance().getProxyManager().isEnabled();
        if (enable) {
            final int localHTTPPort = CharlesContext.getInstance().getProxyManager().getHTTPPort();
            final int localSOCKSPort = CharlesContext.getInstance().getProxyManager().getSOCKSPort();
            if (localHTTPPort != -1 || localSOCKSPort != -1) {
                ProxyIntegration.enableWindowsProxy();
                ProxyIntegration.enableMacOSProxy();
                ProxyIntegration.enableFirefoxProxy(false);
            }
        }

        return enable;
    }
}
