package com.xk72.charles;

import com.app.proxy.AccessFilter;
import com.app.proxy.ProxyAuthInfo;
import com.app.proxy.ProxyListener;
import com.app.proxy.ProxyListenerList;
import com.app.proxy.SSLRootCertificateListener;
import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.local.CertificateSource;
import com.xk72.charles.local.LocalController;
import com.xk72.charles.model.Session;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.net.ProxyHost;
import com.xk72.proxy.socks.server.SOCKSProxyServer;
import com.xk72.proxy.relay.ProxyConnector;
import com.xk72.proxy.ssl.intercept.SslInterceptor;
import com.xk72.proxy.throttling.ConnectionSettings;
import com.xk72.proxy.throttling.ThrottleFilteredProxy;
import com.xk72.throttle.ThrottleControl;
import com.xk72.throttle.ThrottleSource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the proxy servers: the HTTP proxy (which also decrypts SSL for the configured locations)
 * and, when enabled, the SOCKS proxy. Every server reports its events to the registered proxy
 * listeners and then to a router that records them into the recording session. Other proxies
 * (reverse proxies, port forwarding) register themselves with addProxy so that throttling and
 * external proxy settings reach them too.
 */
public class ProxyManager {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.ProxyManager");

    /** An event carrying this attribute is not recorded. */
    public static final String DONT_RECORD = "com.xk72.charles.ProxyManager.DONT_RECORD";
    /** An event carrying a ProxyListener under this attribute is recorded by that listener instead. */
    public static final String RECORDING_LISTENER = "com.xk72.charles.ProxyManager.RECORDING_LISTENER";

    private final CharlesContext context;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Built with this manager's change support.
     */
    private final ThrottleControl throttleControl = new ThrottleControl(changeSupport);

    /** The session new transactions are recorded into; null while not recording. */
    volatile Session recordingSession;
    /** Records events into the recording session; the router sends events here while recording. */
    final ProxyListener throttleListener = new RecordingSessionSource(this);
    /**
     * Added to each server after proxyListeners in initServer, so every listener sees an event
     * before it is recorded.
     */
    private final ProxyListener router = new ProxyListenerRouter(this, (byte) 0);
    private final ProxyListenerList proxyListeners = new ProxyListenerList();
    /**
     * Copy-on-write because addProxy and removeProxy run without the lock, while getProxies copies
     * the list from other threads.
     */
    private final List<ProxyControl> proxies = new CopyOnWriteArrayList<ProxyControl>();

    private SslInterceptor httpProxy;
    private ProxyControl httpControl;
    private SOCKSProxyServer socksProxy;
    private ProxyControl socksControl;
    private boolean running;
    private boolean proxyEnabled = true;
    private boolean throttling;

    public ProxyManager(CharlesContext context) {
        this.context = context;
        // local.charles is answered by the program itself, before any other listener sees it
        proxyListeners.addListener(new CertificateSource());
        proxyListeners.addListener(new LocalController());
    }

    /**
     * Starts the HTTP proxy (and the SOCKS proxy if enabled) on the configured ports. A port that
     * cannot be bound is reported, and the other server still starts.
     */
    public synchronized void start() {
        CharlesConfiguration configuration = context.getConfiguration();
        ProxyConfiguration proxyConfiguration = configuration.getProxyConfiguration();

        // Both servers must exist before listen, whose listeners hold socksProxy, and before the
        // reload calls below, which skip null servers.
        httpProxy = new SslInterceptor();
        httpControl = new ProxyControlAdapter(this, httpProxy);
        initServer(httpProxy);

        socksProxy = new SOCKSProxyServer();
        socksControl = new SocksProxyDelegate(this, socksProxy);
        initServer(socksProxy);
        listen(proxyConfiguration);
        configuration.getAccessControlConfiguration().addPropertyChangeListener(new ProxyManagerListener(this));
        configuration.getExternalProxyConfiguration().addPropertyChangeListener(new ExternalProxyConfigListener(this));
        configuration.addPropertyChangeListener(new SectionReplacedListener());

        reloadAccessControl();
        applyExternalProxyConfig();
        updateSSLLocations();
        // Set before reconfigure, which does nothing while running is false.
        running = true;
        reconfigure();
    }

    private void listen(ProxyConfiguration proxyConfiguration) {
        // The SOCKS options are applied now, and the listeners below keep them in step with later
        // changes to this section.
        socksProxy.setPortFilter(proxyConfiguration.isEnableSOCKSTransparentHTTPProxying());
        socksProxy.setAllowWebPorts(proxyConfiguration.isDefaultSOCKSTransparentHTTPProxyPorts());
        socksProxy.setExtraPorts(proxyConfiguration.getSocksTransparentHTTPProxyPorts());
        proxyConfiguration.addPropertyChangeListener("enableSOCKSTransparentHTTPProxying", new SocksServerToggleListener(this, socksProxy));
        proxyConfiguration.addPropertyChangeListener("defaultSOCKSTransparentHTTPProxyPorts", new SocksServerOptionListener(this, socksProxy));
        proxyConfiguration.addPropertyChangeListener("socksTransparentHTTPProxyPorts", new SocksPortListener(this, socksProxy));

        // Registered for every property of the section, with no name filter.
        proxyConfiguration.addPropertyChangeListener(new RecordingStateListener(this));
    }

    /**
     * A section replaced as a whole, by a restored profile or imported settings, is listened to
     * and applied as the one it replaces was.
     */
    private final class SectionReplacedListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            Object section = evt.getNewValue();
            // A new section carries none of the listeners added to the one it replaces, so they
            // are added again before its settings are applied.
            if (section instanceof ProxyConfiguration) {
                listen((ProxyConfiguration) section);
                updateSSLLocations();
                reconfigure();
            } else if (section instanceof AccessControlConfiguration) {
                ((AccessControlConfiguration) section).addPropertyChangeListener(new ProxyManagerListener(ProxyManager.this));
                reloadAccessControl();
            } else if (section instanceof ExternalProxyConfiguration) {
                ((ExternalProxyConfiguration) section).addPropertyChangeListener(new ExternalProxyConfigListener(ProxyManager.this));
                applyExternalProxyConfig();
            }
        }
    }

    /**
     * Public so other proxies report to the same listeners and recording router; the order of the
     * two calls decides which sees an event first.
     */
    public void initServer(ProxyConnector server) {
        server.addProxyListener(proxyListeners);
        server.addProxyListener(router);
    }

    /**
     * Stops all proxies, including those registered with addProxy.
     */
    public synchronized void stop() {
        // Cleared first, so a reconfigure arriving after stop leaves the stopped servers alone.
        running = false;
        for (ProxyControl proxy : getProxies()) {
            try {
                // A server that fails to stop is logged, and the rest are still stopped.
                proxy.stop();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to stop proxy: " + e, e);
            }
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Brings the servers in line with the proxy configuration: binds the HTTP proxy to its port,
     * starts or stops the SOCKS proxy, and stops both while the proxy is disabled. Returns true
     * when the port of either server changed.
     */
    public synchronized boolean reconfigure() {
        // Before start the controls are null, so nothing may touch them here.
        if (!running) {
            return false;
        }
        ProxyConfiguration proxyConfiguration = context.getConfiguration().getProxyConfiguration();
        // A server that is not running reports -1, so starting or stopping one also counts as a
        // port change.
        int oldHttpPort = getHttpPort();
        int oldSocksPort = getSocksPort();
        // the HTTP proxy's transparent mode takes requests with only a path, relayed by their Host header
        httpProxy.setCloseOnFinish(proxyConfiguration.isTransparentProxy());

        // A dynamic port is passed as 0, which asks for any free port.
        configurePort(httpControl, proxyEnabled, proxyConfiguration.isDynamicHTTPPort() ? 0 : proxyConfiguration.getPort(), "HTTP");
        configurePort(socksControl, proxyEnabled && proxyConfiguration.isEnableSOCKSProxy(),
                proxyConfiguration.isDynamicSOCKSPort() ? 0 : proxyConfiguration.getSOCKSPort(), "SOCKS");

        // For example, HTTP going from -1 (stopped) to 8888 returns true even if SOCKS is
        // unchanged.
        return oldHttpPort != getHttpPort() || oldSocksPort != getSocksPort();
    }

    /**
     * Port 0 asks for a free port, which a running server already has, so it is left as it is.
     */
    private void configurePort(ProxyControl control, boolean enabled, int port, String name) {
        try {
            // Removing a disabled server from proxies lets it be re-added, and given the current
            // throttle, when it is enabled again.
            if (!enabled) {
                if (control.isRunning()) {
                    control.stop();
                    proxies.remove(control);
                }
            } else if (!control.isRunning() || (port != 0 && control.getPort() != port)) {
                control.setPort(port);
                if (!proxies.contains(control)) {
                    proxies.add(control);
                    // Throttling is applied only when the control is first added to proxies, not
                    // on every port change.
                    control.setThrottling(throttleControl, throttling ? context.getConfiguration().getThrottlingConfiguration() : null);
                }
            }
        } catch (IOException e) {
            // Reported rather than thrown, so when HTTP fails reconfigure still configures SOCKS.
            context.error("Proxy Error", "Failed to start the " + name + " proxy on port " + port + ": " + e.getMessage(), e);
        }
    }

    public synchronized int getHttpPort() {
        // -1 before start and while the server is stopped.
        return httpControl != null && httpControl.isRunning() ? httpControl.getPort() : -1;
    }

    public synchronized int getSocksPort() {
        return socksControl != null && socksControl.isRunning() ? socksControl.getPort() : -1;
    }

    public synchronized boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        boolean old;
        // The flag changes and reconfigure runs under the lock; the event is fired outside it, so
        // listeners run without holding this monitor.
        synchronized (this) {
            old = this.proxyEnabled;
            this.proxyEnabled = proxyEnabled;
            reconfigure();
        }
        // PropertyChangeSupport fires nothing when the old and new values are equal.
        changeSupport.firePropertyChange("proxyEnabled", old, proxyEnabled);
    }

    /**
     * Listeners see every event of every server, in the order they were added, before it is
     * recorded.
     */
    public void addProxyListener(ProxyListener listener) {
        proxyListeners.addListener(listener);
    }

    public void removeProxyListener(ProxyListener listener) {
        proxyListeners.removeListener(listener);
    }

    public ProxyListenerList getProxyListeners() {
        return proxyListeners;
    }

    public void addFilter(CharlesToolFilter filter) {
        proxyListeners.addOrderedListener(filter);
    }

    public void removeFilter(CharlesToolFilter filter) {
        removeProxyListener(filter);
    }

    /**
     * A tool's locations changed: connections open to those locations are closed once idle, so
     * the next requests meet the tool's new state.
     */
    public void updateLocations(Collection<? extends ProxyHost> locations) {
        for (ProxyControl proxy : getProxies()) {
            // Reaches every proxy, including the HTTP and SOCKS servers while they are stopped.
            proxy.removeHosts(locations);
        }
    }

    /**
     * Registers another proxy, so that throttling and external proxy settings are applied to it
     * and it is stopped with the others.
     */
    public void addProxy(ProxyControl proxy) {
        // The current external proxy and throttle settings are applied on registration, so a proxy
        // added late matches the others.
        proxies.add(proxy);
        proxy.setExternalProxy(context.getConfiguration().getExternalProxyConfiguration());
        proxy.setThrottling(throttleControl, isThrottling() ? context.getConfiguration().getThrottlingConfiguration() : null);
    }

    public void removeProxy(ProxyControl proxy) {
        proxies.remove(proxy);
    }

    private List<ProxyControl> getProxies() {
        // A snapshot, so callers iterate without the lock.
        List<ProxyControl> all = new ArrayList<ProxyControl>(proxies);
        // The HTTP and SOCKS controls are added even while absent from proxies (disabled or not
        // yet started), so settings and stop always reach them.
        for (ProxyControl control : new ProxyControl[] { httpControl, socksControl }) {
            if (control != null && !all.contains(control)) {
                all.add(control);
            }
        }
        return all;
    }

    public synchronized boolean isThrottling() {
        return throttling;
    }

    /**
     * Turns throttling on or off for every proxy, using the throttling configuration.
     */
    public void setThrottling(boolean throttling) {
        boolean old;
        // Only the flag is set under the lock; the proxies are updated outside it.
        synchronized (this) {
            old = this.throttling;
            this.throttling = throttling;
        }
        // A null configuration turns throttling off on every proxy.
        ThrottlingConfiguration configuration = throttling ? context.getConfiguration().getThrottlingConfiguration() : null;
        if (configuration == null) {
            // Throttle state is reset whenever throttling ends up off, including when it is on but
            // no configuration is found.
            throttleControl.reset();
        }
        for (ProxyControl proxy : getProxies()) {
            proxy.setThrottling(throttleControl, configuration);
        }
        changeSupport.firePropertyChange("throttling", old, throttling);
    }

    /**
     * Applies the global throttle setting to one server: its bandwidth, latency and connection
     * quality, and the hosts it throttles (all hosts unless only selected hosts are throttled).
     */
    public static void applyThrottling(ThrottleControl control, ConnectionSettings server, ThrottlingConfiguration configuration) {
        ThrottlingConfiguration.ThrottleSetting setting = configuration.getGlobalThrottleSetting();
        control.configure(setting.getLowQuality(), setting.getHighQuality(), setting.getStability());
        // Bandwidth times 1024 / 8 gives bytes per second: 512 gives 65536, and at 50% utilisation
        // the second value is 65536 * 50 / 100 = 32768.
        int bytesPerSecond = (int) (setting.getBandwidthDown() * 1024 / 8);
        server.setThrottleConfig(new ThrottleSource(control, bytesPerSecond, bytesPerSecond * setting.getUtilisationDown() / 100,
                setting.getLatency(), setting.getReliability(), setting.getMtu()));
        if (server instanceof ThrottleFilteredProxy) {
            ((ThrottleFilteredProxy) server).setThrottledHosts(configuration.isSelectedHosts() ? configuration.getHosts().getList() : null);
        }
    }

    /**
     * Re-applies the external proxy configuration to every proxy.
     */
    public void applyExternalProxyConfig() {
        ExternalProxyConfiguration configuration = context.getConfiguration().getExternalProxyConfiguration();
        for (ProxyControl proxy : getProxies()) {
            proxy.setExternalProxy(configuration);
        }
    }

    /**
     * Makes a server connect through the configured external proxies, or directly when external
     * proxies are off.
     */
    public static void configureExternalProxy(ConnectionSettings server, ExternalProxyConfiguration configuration) {
        // A null or disabled configuration gives null, which means connecting directly.
        server.setProxyConfig(configuration != null && configuration.isEnabled() ? new ExternalProxies(configuration) : null);
    }

    /**
     * Rebuilds the access filter of the HTTP and SOCKS proxies from the access control
     * configuration.
     */
    public synchronized void reloadAccessControl() {
        // The ranges are read once here; later changes take effect only through another reload.
        AccessFilter filter = new IpRangeFilter(context.getConfiguration().getAccessControlConfiguration());
        // Only the HTTP and SOCKS servers get this filter; proxies registered with addProxy do
        // not.
        for (SslInterceptor server : new SslInterceptor[] { httpProxy, socksProxy }) {
            if (server != null) {
                server.setAccessFilter(filter);
            }
        }
    }

    /**
     * Applies the SSL proxying setting and locations to the HTTP and SOCKS proxies.
     */
    public synchronized void updateSSLLocations() {
        ProxyConfiguration proxyConfiguration = context.getConfiguration().getProxyConfiguration();
        List<ProxyHost> locations = proxyConfiguration.getSSLLocations().getLocationPatterns();
        for (ProxyControl control : new ProxyControl[] { httpControl, socksControl }) {
            // A null control is skipped, so a call before start changes nothing.
            if (control != null) {
                control.addHosts(locations);
                control.setActive(proxyConfiguration.isDecryptSSL());
            }
        }
    }

    public Session getRecordingSession() {
        return recordingSession;
    }

    /**
     * Sets the session new transactions are recorded into; null stops recording.
     */
    public void setRecordingSession(Session session) {
        // The field is volatile rather than guarded by the lock, so server threads see a new
        // session without locking.
        Session old = recordingSession;
        recordingSession = session;
        changeSupport.firePropertyChange("recordingSession", old, session);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * The external proxy configuration as the proxy servers read it.
     */
    private static final class ExternalProxies implements SSLRootCertificateListener {
        private final ExternalProxyConfiguration configuration;
        private final List<ProxyHost> bypassHosts = new ArrayList<ProxyHost>();

        ExternalProxies(ExternalProxyConfiguration configuration) {
            this.configuration = configuration;
            // No bypass domains means an empty list, never null.
            if (configuration.getBypassDomains() != null) {
                for (String domain : configuration.getBypassDomains()) {
                    // Each domain is matched as a location pattern rather than as exact text.
                    bypassHosts.add(new DefaultLocationMatch(domain));
                }
            }
        }

        public ProxyAuthInfo getProxy(String protocol) {
            return configuration.getConfiguration(protocol);
        }

        public boolean isBypassLocalhost() {
            return configuration.isAlwaysBypassLocalhost();
        }

        public Collection<? extends ProxyHost> getBypassHosts() {
            return bypassHosts;
        }
    }

    /**
     * Allows clients on this machine, and clients whose address is in one of the configured
     * ranges: a single address, or an address with a prefix length such as 192.168.1.0/24.
     */
    private static final class IpRangeFilter implements AccessFilter {
        private final List<byte[]> networks = new ArrayList<byte[]>();
        private final List<Integer> prefixes = new ArrayList<Integer>();
        private final boolean warn;

        IpRangeFilter(AccessControlConfiguration configuration) {
            warn = configuration.isWarn();
            if (configuration.getIpRanges() != null) {
                for (String range : configuration.getIpRanges()) {
                    int slash = range.indexOf('/');
                    try {
                        // A host name rather than an address is resolved once, here, not on each
                        // connection.
                        byte[] network = InetAddress.getByName(slash == -1 ? range.trim() : range.substring(0, slash).trim()).getAddress();
                        networks.add(network);
                        // Without a prefix the whole address must match: 32 bits for IPv4, 128 for
                        // IPv6.
                        prefixes.add(slash == -1 ? network.length * 8 : Integer.parseInt(range.substring(slash + 1).trim()));
                    } catch (UnknownHostException | NumberFormatException e) {
                        logger.warning("Ignoring invalid access control range \"" + range + "\": " + e);
                    }
                }
            }
        }

        public boolean isAllowed(InetAddress address) {
            // Loopback clients are allowed whatever the configured ranges are.
            if (address.isLoopbackAddress()) {
                return true;
            }
            byte[] bytes = address.getAddress();
            for (int i = 0; i < networks.size(); i++) {
                if (matches(networks.get(i), prefixes.get(i), bytes)) {
                    return true;
                }
            }
            // warn only controls logging; the connection is refused either way.
            if (warn) {
                logger.warning("Refused connection from " + address.getHostAddress() + ", which is not in the access control list");
            }
            return false;
        }

        private static boolean matches(byte[] network, int prefix, byte[] address) {
            // IPv4 (4 bytes) never matches an IPv6 range (16 bytes), and the reverse.
            if (network.length != address.length) {
                return false;
            }
            for (int bit = 0; bit < prefix && bit < network.length * 8; bit++) {
                // Bits count from the most significant bit of each byte: bit 9 is in byte 1, with
                // mask 0x40.
                int mask = 0x80 >> (bit % 8);
                if ((network[bit / 8] & mask) != (address[bit / 8] & mask)) {
                    return false;
                }
            }
            return true;
        }
    }
}
