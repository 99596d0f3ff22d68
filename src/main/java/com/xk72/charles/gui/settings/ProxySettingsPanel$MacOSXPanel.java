package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;

class ProxySettingsPanel$MacOSXPanel extends ProxySettingsPanel$AbstractIntegrationPanel {
    public ProxySettingsPanel$MacOSXPanel(ProxySettingsPanel panel) {
        super(panel, CharlesContext.getInstance().getBundle().getString("settings.proxy.macosx.name"));
        // The initial checkbox state comes from the live system setting, not from stored
        // configuration. It is false where macOS integration is unavailable.
        super.init(ctx.getConfiguration().getProxyConfiguration().getMacOSXConfiguration(), MacOSIntegrationRegistry.isAvailable() ? MacOSIntegrationRegistry.getPlatformImpl().isProxyEnabled() : false);
    }

    @Override
    public boolean save() {
        final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();
        setHelp(ctx.getBundle().getString("settings.proxy.macosx.help"));
        final boolean enablePanel = super.save(proxyConfiguration.getMacOSXConfiguration());

        // Configuration is stored on every platform, but the system proxy is changed only where
        // the integration is available.
        if (MacOSIntegrationRegistry.isAvailable()) {
            if (enablePanel) {
                ProxyIntegration.enableMacOSProxy();
            } else {
                MacOSIntegrationRegistry.getPlatformImpl().disableProxy();
            }
        }

        // Always true. The checkbox outcome only picks enable or disable.
        return true;
    }
}
