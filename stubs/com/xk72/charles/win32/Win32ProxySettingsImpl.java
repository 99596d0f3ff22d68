// Stand-in for the WinINet calls of the Windows native library charles_win32 (JNI, not available
// here). Behaves as the host does: it keeps the proxy settings it is given per connection and
// returns copies of them.
package com.xk72.charles.win32;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Win32ProxySettingsImpl {

    /**
     * Settings per connection name; the null key is the default (LAN) connection, which starts
     * direct.
     */
    private static final Map<String, Win32ProxySettings> settings = new HashMap<String, Win32ProxySettings>();

    /**
     * The dial-up and VPN connections this machine has; none unless a connection was added.
     */
    private static final List<String> connections = new ArrayList<String>();

    private Win32ProxySettingsImpl() {
    }

    /**
     * The proxy settings of the named connection; null names the default (LAN) connection.
     */
    static synchronized Win32ProxySettings getWin32Proxy(String connection) {
        Win32ProxySettings stored = settings.get(connection);
        if (stored == null) {
            Win32ProxySettings direct = new Win32ProxySettings();
            direct.setFlags(Win32ProxySettings.PROXY_TYPE_DIRECT);
            return direct;
        }
        return copy(stored);
    }

    /**
     * The names of the dial-up and VPN connections.
     */
    static synchronized List<String> getWin32Connections() {
        return new ArrayList<String>(connections);
    }

    /**
     * Sets the proxy settings of the named connection, or of the default connection for null.
     */
    static synchronized boolean setWin32Proxy(String connection, Win32ProxySettings proxySettings) {
        if (connection != null && !connections.contains(connection)) {
            connections.add(connection);
        }
        settings.put(connection, copy(proxySettings));
        return true;
    }

    static Win32ProxySettings copy(Win32ProxySettings proxySettings) {
        Win32ProxySettings copy = new Win32ProxySettings();
        copy.setFlags(proxySettings.getFlags());
        copy.setProxyServer(proxySettings.getProxyServer());
        copy.setProxyBypass(proxySettings.getProxyBypass());
        return copy;
    }
}
