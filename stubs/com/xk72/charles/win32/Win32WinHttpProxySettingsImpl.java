// Stand-in for the WinHTTP calls of the Windows native library charles_win32 (JNI, not available
// here). Behaves as the host does: it keeps the WinHTTP proxy setting it is given and returns a
// copy of it.
package com.xk72.charles.win32;

final class Win32WinHttpProxySettingsImpl {

    /**
     * The WinHTTP setting; null until set, which reads as direct.
     */
    private static Win32ProxySettings settings;

    private Win32WinHttpProxySettingsImpl() {
    }

    static synchronized Win32ProxySettings getWin32Proxy() {
        if (settings == null) {
            Win32ProxySettings direct = new Win32ProxySettings();
            direct.setFlags(Win32ProxySettings.PROXY_TYPE_DIRECT);
            return direct;
        }
        return Win32ProxySettingsImpl.copy(settings);
    }

    static synchronized boolean setWin32Proxy(Win32ProxySettings proxySettings) {
        settings = Win32ProxySettingsImpl.copy(proxySettings);
        return true;
    }
}
