package com.xk72.charles.win32;

import java.util.List;

/**
 * Reads and writes the WinINet proxy settings of the Windows connections. Implemented in the
 * native library charles_win32, which Win32Libraries loads; only call these when it is loaded.
 */
final class Win32ProxySettingsImpl {

    private Win32ProxySettingsImpl() {
    }

    /**
     * The proxy settings of the named connection; null names the default (LAN) connection.
     */
    static native Win32ProxySettings getWin32Proxy(String connection);

    /**
     * The names of the dial-up and VPN connections.
     */
    static native List<String> getWin32Connections();

    /**
     * Sets the proxy settings of the named connection, or of the default connection for null.
     * Returns false when Windows refuses them.
     */
    static native boolean setWin32Proxy(String connection, Win32ProxySettings settings);
}
