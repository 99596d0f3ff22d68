/*
 * Points the Windows, macOS and Firefox proxy settings at the proxy's HTTP and SOCKS ports, and
 * later switches them off and stops the proxy. The static flag proxySettingsApplied links the two.
 * applyProxySettings sets it when at least one port is open. restoreProxySettings disables the
 * integrations only while it is set, then clears it. Each enable method reads its own
 * integration's HTTP and SOCKS choices, passes -1 for a protocol it does not use, and reports
 * whether any port was passed.
 */
package com.xk72.charles;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.win32.Win32ProxyManager;

/**
 * Sets the proxy as the system and browser proxy, and undoes it.
 */
public class ProxyIntegration {
    public ProxyIntegration() {
    }

    /**
     * Static, so one value is shared by apply and restore for the whole process.
     */
    static boolean proxySettingsApplied;

    /**
     * Enables the system and browser proxy settings that are configured to be enabled at startup.
     */
    public static void applyProxySettings(CharlesContext context) {
        ProxyConfiguration proxyConfig = context.getConfiguration().getProxyConfiguration();

        int port = context.getProxyManager().getHttpPort();
        int socksPort = context.getProxyManager().getSocksPort();
        // -1 stands for no port; with both at -1 nothing is enabled and the flag keeps its current
        // value.
        if (port != -1 || socksPort != -1) {
            // The flag is set even when no integration is enabled at startup, so restore still
            // checks each one.
            proxySettingsApplied = true;

            if (proxyConfig.getWindowsConfiguration().isEnableAtStartup()) {
                enableWindowsProxy();
            }

            if (proxyConfig.getMacOSXConfiguration().isEnableAtStartup()) {
                enableMacOSProxy();
            }

            if (proxyConfig.getMozillaFirefoxConfiguration().isEnableAtStartup()) {
                enableFirefoxProxy(false);
            }
        }
    }

    /**
     * Restore the proxy settings and stop the proxy.
     */
    public static void restoreProxySettings(CharlesContext context) {
        if (proxySettingsApplied) {
            // Only integrations that report being enabled are switched off.
            if (Win32ProxyManager.isEnabled()) {
                Win32ProxyManager.disableProxy();
            }

            if (MacOSIntegrations.isSupported() && MacOSIntegrations.getInstance().isProxyEnabled()) {
                MacOSIntegrations.getInstance().disableProxies();
            }

            if (MozillaProxySettings.isEnabled()) {
                MozillaProxySettings.disable();
            }

            proxySettingsApplied = false;
        }

        // The proxy is stopped whether or not any settings were applied.
        if (context.getProxyManager().isRunning()) {
            context.getProxyManager().stop();
        }
    }

    /**
     * Gives the current ports to the system and browser integrations that are enabled now, leaving
     * the others off.
     */
    public static void reapplyEnabledProxySettings() {
        // Re-enabling goes through the same methods used at startup, so the HTTP and SOCKS choices
        // and bypass domains are read afresh along with the current ports.
        if (Win32ProxyManager.isEnabled()) {
            enableWindowsProxy();
        }
        if (MacOSIntegrations.isSupported() && MacOSIntegrations.getInstance().isProxyEnabled()) {
            enableMacOSProxy();
        }
        if (MozillaProxySettings.isEnabled()) {
            enableFirefoxProxy(false);
        }
    }

    public static boolean enableWindowsProxy() {
        if (Win32ProxyManager.isSupported()) {
            // Reads the shared context instance rather than taking one as a parameter.
            CharlesContext context = CharlesContext.getInstance();
            ProxyConfiguration proxyConfig = context.getConfiguration().getProxyConfiguration();
            ProxyConfiguration.IntegrationConfiguration windowsConfig = proxyConfig.getWindowsConfiguration();

            // E.g. with HTTP on at port 8888 and SOCKS off, enableProxy gets (8888, -1, bypass
            // domains) and true is returned; with both off it is still called with (-1, -1) and
            // false is returned.
            int port = (windowsConfig.isUseHTTP() ? context.getProxyManager().getHttpPort() : -1);
            int socksPort = (windowsConfig.isUseSOCKS() ? context.getProxyManager().getSocksPort() : -1);

            Win32ProxyManager.enableProxy(port, socksPort, proxyConfig.getBypassDomains());

            return (port != -1 || socksPort != -1);
        } else {
            return false;
        }
    }

    public static boolean enableMacOSProxy() {
        if (MacOSIntegrations.isSupported()) {
            CharlesContext context = CharlesContext.getInstance();
            ProxyConfiguration proxyConfig = context.getConfiguration().getProxyConfiguration();
            ProxyConfiguration.IntegrationConfiguration macosxConfig = proxyConfig.getMacOSXConfiguration();

            int port = (macosxConfig.isUseHTTP() ? context.getProxyManager().getHttpPort() : -1);
            int socksPort = (macosxConfig.isUseSOCKS() ? context.getProxyManager().getSocksPort() : -1);

            MacOSIntegrations.getInstance().enableProxies(port, socksPort, proxyConfig.getBypassDomains());

            return (port != -1 || socksPort != -1);
        } else {
            return false;
        }
    }

    public static boolean enableFirefoxProxy(boolean promptUser) {
        // Unlike the Windows and macOS methods there is no platform support check here; promptUser
        // is passed straight to the Firefox settings code.
        CharlesContext context = CharlesContext.getInstance();
        ProxyConfiguration proxyConfig = context.getConfiguration().getProxyConfiguration();
        ProxyConfiguration.IntegrationConfiguration firefoxConfig = proxyConfig.getMozillaFirefoxConfiguration();

        int port = (firefoxConfig.isUseHTTP() ? context.getProxyManager().getHttpPort() : -1);
        int socksPort = (firefoxConfig.isUseSOCKS() ? context.getProxyManager().getSocksPort() : -1);

        MozillaProxySettings.configure(port, socksPort, proxyConfig.getBypassDomains(), promptUser);

        return (port != -1 || socksPort != -1);
    }
}
