/*
 * Points the system and browser proxy settings at this proxy's ports, and later points them back.
 * Startup sets ProxyIntegration.proxySettingsApplied, and restoreProxySettings reads that flag to
 * decide whether to undo the platform settings before stopping the proxy. The three enable methods
 * share one pattern: each integration's configuration picks which of the HTTP and SOCKS ports to
 * pass, and -1 marks a port left out.
 */
package com.xk72.charles;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.win32.Win32ProxyManager;

public final class SystemProxySettings {
    private static boolean proxyOverridden = false;

    public static void applyStartupProxySettings(CharlesContext context) {

        ProxyConfiguration proxyConfig = context.getConfiguration().getProxyConfiguration();

        int httpPort = context.getProxyManager().getHttpPort();
        int socksPort = context.getProxyManager().getSocksPort();
        // Nothing happens when both ports are -1. Otherwise the flag is set before any platform is
        // touched, even if no platform has enable-at-startup turned on.
        if (httpPort != -1 || socksPort != -1) {
            ProxyIntegration.proxySettingsApplied = true;
            if (proxyConfig.getWindowsConfiguration().isEnableAtStartup()) {
                // Each platform is enabled only when its own enable-at-startup option is on; the
                // browser call passes false as userModifiedEnabled.
                ProxyIntegration.enableWindowsProxy();
            }
            if (proxyConfig.getMacOSXConfiguration().isEnableAtStartup()) {
                ProxyIntegration.enableMacOSProxy();
            }
            if (proxyConfig.getMozillaFirefoxConfiguration().isEnableAtStartup()) {
                ProxyIntegration.enableFirefoxProxy(false);
            }
        }
    }

    public static void restoreProxySettings(CharlesContext context) {
        // Only undoes settings that startup marked as applied. Each integration is disabled only
        // if it currently reports enabled, and clearing the flag makes a repeat call skip this
        // block.
        if (ProxyIntegration.proxySettingsApplied) {
            if (Win32ProxyManager.isEnabled()) {
                Win32ProxyManager.disableProxy();
            }
            if (MacOSIntegrations.isSupported() && MacOSIntegrations.getInstance().isProxyEnabled()) {
                MacOSIntegrations.getInstance().disableProxies();
            }
            if (MozillaProxySettings.isEnabled()) {
                MozillaProxySettings.disable();
            }
            ProxyIntegration.proxySettingsApplied = false;
        }
        // Runs whether or not the flag was set, so the proxy stops even when no system settings
        // were changed.
        if (context.getProxyManager().isRunning()) {
            context.getProxyManager().stop();
        }
    }

    public static boolean enableWindowsProxy() {
        // Returns false without changing anything where the integration is unsupported;
        // enableFirefoxProxy has no such check.
        if (!Win32ProxyManager.isSupported()) {
            return false;
        }
        CharlesContext context = CharlesContext.getInstance();
        ProxyConfiguration proxyConfig = context.getConfiguration().getProxyConfiguration();
        ProxyConfiguration.IntegrationConfiguration config = proxyConfig.getWindowsConfiguration();

        // Example: HTTP on with port 8888 and SOCKS off gives enableProxy(8888, -1, bypass) and
        // returns true. With both off, enableProxy still runs with (-1, -1) and the method returns
        // false.
        int i = -1, s = -1;
        if (config.isUseHTTP()) i = context.getProxyManager().getHttpPort();
        if (config.isUseSOCKS()) s = context.getProxyManager().getSocksPort();

        Win32ProxyManager.enableProxy(i, s, proxyConfig.getBypassDomains());
        return i != -1 || s != -1;
    }

    public static boolean enableMacOSProxy() {
        if (!MacOSIntegrations.isSupported()) {
            return false;
        }
        CharlesContext context = CharlesContext.getInstance();
        ProxyConfiguration proxyConfig = context.getConfiguration().getProxyConfiguration();
        ProxyConfiguration.IntegrationConfiguration config = proxyConfig.getMacOSXConfiguration();

        int i = -1, s = -1;
        if (config.isUseHTTP()) i = context.getProxyManager().getHttpPort();
        if (config.isUseSOCKS()) s = context.getProxyManager().getSocksPort();

        MacOSIntegrations.getInstance().enableProxies(i, s, proxyConfig.getBypassDomains());
        return i != -1 || s != -1;
    }

    public static boolean enableFirefoxProxy(boolean userModifiedEnabled) {
        CharlesContext context = CharlesContext.getInstance();
        ProxyConfiguration proxyConfig = context.getConfiguration().getProxyConfiguration();
        ProxyConfiguration.IntegrationConfiguration config = proxyConfig.getMozillaFirefoxConfiguration();

        int i = -1, s = -1;
        if (config.isUseHTTP()) i = context.getProxyManager().getHttpPort();
        if (config.isUseSOCKS()) s = context.getProxyManager().getSocksPort();

        // userModifiedEnabled is passed straight through to MozillaProxySettings.
        MozillaProxySettings.configure(i, s, proxyConfig.getBypassDomains(), userModifiedEnabled);
        return i != -1 || s != -1;
    }

}
