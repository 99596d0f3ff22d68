/*
 * Holds one proxy configuration as plain fields: a flags value built from the PROXY_TYPE
 * constants, a proxy server string and a bypass string.
 */
package com.xk72.charles.win32;

import java.util.logging.Logger;

public class Win32ProxySettings {

    private static final Logger LOG = Logger.getLogger(Win32ProxySettings.class.getName());

    /**
     * The two values are separate bits, so they can be ORed into flags; DIRECT | PROXY gives 3.
     */
    public static final int PROXY_TYPE_DIRECT = 1;
    public static final int PROXY_TYPE_PROXY = 2;

    private int flags;
    private String proxyServer;
    private String proxyBypass;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getProxyBypass() {
        return proxyBypass;
    }

    public void setProxyBypass(String proxyBypass) {
        this.proxyBypass = proxyBypass;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public void log(String msg) {
        LOG.info(msg);
    }

}
