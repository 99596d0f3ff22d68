/*
 * Holds the proxy settings as bean properties whose setters capture the old value, store the new
 * one and report both as a property change named after the field. The nested SSL location list and
 * the three integration objects are created up front, and init recreates any of them, and the
 * bypass list, that is null, then initialises the SSL list. The integration objects have getters
 * only and their own setters fire no events, so changes inside them are not reported through this
 * configuration. The port array, the root certificate and the profile path are left as they are by
 * init.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The proxy's own settings: its ports, SOCKS and transparent modes, SSL proxying, and how it is
 * set as the system or browser proxy.
 */
@XStreamAlias("proxyConfiguration")
public class ProxyConfiguration extends AbstractConfiguration {
    /**
     * The HTTP proxy listens on 8888 and the SOCKS proxy on 8889 unless changed; no setter checks
     * that a port is in range or that the two differ.
     */
    private int port = 8888;
    private int SOCKSPort = 8889;
    private boolean dynamicHTTPPort;
    private boolean dynamicSOCKSPort;
    private boolean enableSOCKSProxy;
    /**
     * SOCKS transparent HTTP proxying and the default port set start on, while the SOCKS proxy
     * itself starts off.
     */
    private boolean enableSOCKSTransparentHTTPProxying = true;
    private boolean defaultSOCKSTransparentHTTPProxyPorts = true;
    /**
     * Starts as an empty array, not null; init does not mend a null array, so a null set through
     * the setter stays null.
     */
    private int[] socksTransparentHTTPProxyPorts = new int[0];
    private boolean transparentProxy;
    private boolean decryptSSL;
    private LocationPatternConfiguration SSLLocations = new LocationPatternConfiguration();
    /**
     * No default and no mending in init, so callers must allow for null.
     */
    private CertificateConfiguration SSLRootCertificate;
    private boolean preferIPv6addresses;
    private String firefoxProfilePath;
    private List<String> bypassDomains = new ArrayList<String>();
    private IntegrationConfiguration windowsConfiguration = new IntegrationConfiguration();
    private IntegrationConfiguration macOSXConfiguration = new IntegrationConfiguration();
    private IntegrationConfiguration mozillaFirefoxConfiguration = new IntegrationConfiguration();

    @Override
    public void init() {
        super.init();
        // The null check comes before SSLLocations.init(), which would otherwise throw
        // NullPointerException; init on the list then drops any null entries.
        if (SSLLocations == null) {
            SSLLocations = new LocationPatternConfiguration();
        }
        SSLLocations.init();
        if (bypassDomains == null) {
            bypassDomains = new ArrayList<String>();
        }
        // These three have no setters, so init is the only place a null integration object is
        // replaced; after init the three getters do not return null.
        if (windowsConfiguration == null) {
            windowsConfiguration = new IntegrationConfiguration();
        }
        if (macOSXConfiguration == null) {
            macOSXConfiguration = new IntegrationConfiguration();
        }
        if (mozillaFirefoxConfiguration == null) {
            mozillaFirefoxConfiguration = new IntegrationConfiguration();
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        int old = this.port;
        this.port = port;
        firePropertyChange("port", old, port);
    }

    public int getSOCKSPort() {
        return SOCKSPort;
    }

    public void setSOCKSPort(int SOCKSPort) {
        int old = this.SOCKSPort;
        this.SOCKSPort = SOCKSPort;
        firePropertyChange("SOCKSPort", old, SOCKSPort);
    }

    public boolean isDynamicHTTPPort() {
        return dynamicHTTPPort;
    }

    public void setDynamicHTTPPort(boolean dynamicHTTPPort) {
        boolean old = this.dynamicHTTPPort;
        this.dynamicHTTPPort = dynamicHTTPPort;
        firePropertyChange("dynamicHTTPPort", old, dynamicHTTPPort);
    }

    public boolean isDynamicSOCKSPort() {
        return dynamicSOCKSPort;
    }

    public void setDynamicSOCKSPort(boolean dynamicSOCKSPort) {
        boolean old = this.dynamicSOCKSPort;
        this.dynamicSOCKSPort = dynamicSOCKSPort;
        firePropertyChange("dynamicSOCKSPort", old, dynamicSOCKSPort);
    }

    public boolean isEnableSOCKSProxy() {
        return enableSOCKSProxy;
    }

    public void setEnableSOCKSProxy(boolean enableSOCKSProxy) {
        boolean old = this.enableSOCKSProxy;
        this.enableSOCKSProxy = enableSOCKSProxy;
        firePropertyChange("enableSOCKSProxy", old, enableSOCKSProxy);
    }

    public boolean isEnableSOCKSTransparentHTTPProxying() {
        return enableSOCKSTransparentHTTPProxying;
    }

    public void setEnableSOCKSTransparentHTTPProxying(boolean enableSOCKSTransparentHTTPProxying) {
        boolean old = this.enableSOCKSTransparentHTTPProxying;
        this.enableSOCKSTransparentHTTPProxying = enableSOCKSTransparentHTTPProxying;
        firePropertyChange("enableSOCKSTransparentHTTPProxying", old, enableSOCKSTransparentHTTPProxying);
    }

    public boolean isDefaultSOCKSTransparentHTTPProxyPorts() {
        return defaultSOCKSTransparentHTTPProxyPorts;
    }

    public void setDefaultSOCKSTransparentHTTPProxyPorts(boolean defaultSOCKSTransparentHTTPProxyPorts) {
        boolean old = this.defaultSOCKSTransparentHTTPProxyPorts;
        this.defaultSOCKSTransparentHTTPProxyPorts = defaultSOCKSTransparentHTTPProxyPorts;
        firePropertyChange("defaultSOCKSTransparentHTTPProxyPorts", old, defaultSOCKSTransparentHTTPProxyPorts);
    }

    /**
     * Returns the stored array itself, so writing into it changes the configuration without going
     * through the setter and without an event.
     */
    public int[] getSocksTransparentHTTPProxyPorts() {
        return socksTransparentHTTPProxyPorts;
    }

    /**
     * If the caller edited the array obtained from the getter and passes it back, the old and new
     * values in the event are the same object.
     */
    public void setSocksTransparentHTTPProxyPorts(int[] socksTransparentHTTPProxyPorts) {
        int[] old = this.socksTransparentHTTPProxyPorts;
        this.socksTransparentHTTPProxyPorts = socksTransparentHTTPProxyPorts;
        firePropertyChange("socksTransparentHTTPProxyPorts", old, socksTransparentHTTPProxyPorts);
    }

    public boolean isTransparentProxy() {
        return transparentProxy;
    }

    public void setTransparentProxy(boolean transparentProxy) {
        boolean old = this.transparentProxy;
        this.transparentProxy = transparentProxy;
        firePropertyChange("transparentProxy", old, transparentProxy);
    }

    public boolean isDecryptSSL() {
        return decryptSSL;
    }

    public void setDecryptSSL(boolean decryptSSL) {
        boolean old = this.decryptSSL;
        this.decryptSSL = decryptSSL;
        firePropertyChange("decryptSSL", old, decryptSSL);
    }

    public LocationPatternConfiguration getSSLLocations() {
        return SSLLocations;
    }

    /**
     * The new list is stored as given: it is not copied and init is not run on it, so a null list,
     * or one holding nulls, stays that way until the next init.
     */
    public void setSSLLocations(LocationPatternConfiguration SSLLocations) {
        LocationPatternConfiguration old = this.SSLLocations;
        this.SSLLocations = SSLLocations;
        firePropertyChange("SSLLocations", old, SSLLocations);
    }

    public CertificateConfiguration getSSLRootCertificate() {
        return SSLRootCertificate;
    }

    public void setSSLRootCertificate(CertificateConfiguration SSLRootCertificate) {
        CertificateConfiguration old = this.SSLRootCertificate;
        this.SSLRootCertificate = SSLRootCertificate;
        firePropertyChange("SSLRootCertificate", old, SSLRootCertificate);
    }

    public boolean isPreferIPv6addresses() {
        return preferIPv6addresses;
    }

    public void setPreferIPv6addresses(boolean preferIPv6addresses) {
        boolean old = this.preferIPv6addresses;
        this.preferIPv6addresses = preferIPv6addresses;
        firePropertyChange("preferIPv6addresses", old, preferIPv6addresses);
    }

    public String getFirefoxProfilePath() {
        return firefoxProfilePath;
    }

    public void setFirefoxProfilePath(String firefoxProfilePath) {
        String old = this.firefoxProfilePath;
        this.firefoxProfilePath = firefoxProfilePath;
        firePropertyChange("firefoxProfilePath", old, firefoxProfilePath);
    }

    public List<String> getBypassDomains() {
        return bypassDomains;
    }

    /**
     * Stores the caller's list itself, so later edits to that list change this configuration
     * without a further event.
     */
    public void setBypassDomains(List<String> bypassDomains) {
        List<String> old = this.bypassDomains;
        this.bypassDomains = bypassDomains;
        firePropertyChange("bypassDomains", old, bypassDomains);
    }

    public IntegrationConfiguration getWindowsConfiguration() {
        return windowsConfiguration;
    }

    public IntegrationConfiguration getMacOSXConfiguration() {
        return macOSXConfiguration;
    }

    public IntegrationConfiguration getMozillaFirefoxConfiguration() {
        return mozillaFirefoxConfiguration;
    }

    /**
     * Whether the proxy is set as the system or browser proxy at start, and for which protocols.
     */
    @XStreamAlias("proxyIntegration")
    public static class IntegrationConfiguration {
        /**
         * These setters fire no property change; by default HTTP is used, SOCKS is not, and
         * nothing is enabled at startup.
         */
        private boolean enableAtStartup;
        private boolean useHTTP = true;
        private boolean useSOCKS;

        public boolean isEnableAtStartup() {
            return enableAtStartup;
        }

        public void setEnableAtStartup(boolean enableAtStartup) {
            this.enableAtStartup = enableAtStartup;
        }

        public boolean isUseHTTP() {
            return useHTTP;
        }

        public void setUseHTTP(boolean useHTTP) {
            this.useHTTP = useHTTP;
        }

        public boolean isUseSOCKS() {
            return useSOCKS;
        }

        public void setUseSOCKS(boolean useSOCKS) {
            this.useSOCKS = useSOCKS;
        }
    }
}
