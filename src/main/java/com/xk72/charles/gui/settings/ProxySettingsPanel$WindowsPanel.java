package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.win32.Win32ProxyManager;

/**
 * Windows page: stores the integration settings, then turns the Windows system proxy on or off to
 * match them.
 */
class ProxySettingsPanel$WindowsPanel extends ProxySettingsPanel$AbstractIntegrationPanel
{
    final ProxySettingsPanel settingsPanel;

    public ProxySettingsPanel$WindowsPanel(ProxySettingsPanel settingsPanel) {
        super(settingsPanel, CharlesContext.getInstance().getBundle().getString("settings.proxy.windows.name"));
        this.settingsPanel = settingsPanel;

        setHelp(ctx.getBundle().getString("settings.proxy.windows.help"));
        // The initial state passed in is whether the Windows proxy manager reports being enabled
        // now.
        init(ctx.getConfiguration().getProxyConfiguration().getWindowsConfiguration(), Win32ProxyManager.isEnabled());
    }

    @Override
    public boolean save() {
        // The boolean returned by the shared save decides whether the system proxy is enabled or
        // disabled.
        boolean enabled = save(ctx.getConfiguration().getProxyConfiguration().getWindowsConfiguration());
        if (enabled) {
            ProxyIntegration.enableWindowsProxy();
        } else {
            Win32ProxyManager.disableProxy();
        }

        return true;
    }
}
