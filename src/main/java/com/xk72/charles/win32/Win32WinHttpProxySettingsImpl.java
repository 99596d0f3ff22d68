package com.xk72.charles.win32;

/**
 * Reads and writes the WinHTTP proxy setting used by Windows services. Implemented in the native
 * library charles_win32, which Win32Libraries loads; only call these when it is loaded.
 */
final class Win32WinHttpProxySettingsImpl {

    private Win32WinHttpProxySettingsImpl() {
    }

    static native Win32ProxySettings getWin32Proxy();

    /**
     * Returns false when Windows refuses the settings.
     */
    static native boolean setWin32Proxy(Win32ProxySettings settings);
}
