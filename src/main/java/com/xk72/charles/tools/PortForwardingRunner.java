/*
 * Starts and stops the port-forwarding listeners described by the tool's configuration and
 * registers itself with the proxy manager as a proxy control. startForwarding creates one TCP or
 * UDP forwarder for each port in each enabled rule's range, keeps every forwarder in
 * forwardingProxies, then adds this runner to the manager. stop undoes that: it unregisters the
 * runner, stops each forwarder and clears the list. setThrottling turns throttling on or off for
 * each forwarder, and most other control methods do nothing.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyControl;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.net.ProxyHost;
import com.xk72.proxy.forwarding.DatagramForwardingProxyServer;
import com.xk72.throttle.ThrottleControl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class PortForwardingRunner implements ProxyControl {
    private PortForwardingTool tool;

    /**
     * stop and setThrottling cast each element to ConnectionSettings, so every forwarder stored
     * here must also be of that type.
     */
    private final List<com.xk72.proxy.relay.ProxyConnector> forwardingProxies;

    private PortForwardingRunner(final PortForwardingTool tool) {
        this.tool = tool;
        forwardingProxies = new ArrayList<com.xk72.proxy.relay.ProxyConnector>();
    }

    PortForwardingRunner(final PortForwardingTool tool, final byte unused) {
        this(tool);
    }

    public boolean hasProxies() {
        return !forwardingProxies.isEmpty();
    }

    public void startForwarding() {
        for (PortForwardingTool.PortForwardingConfiguration.PortForwarding rule : ((PortForwardingTool.PortForwardingConfiguration) tool.getConfiguration()).getPortForwardings()) {
            // Disabled rules, and rules without a source port, destination host or destination
            // port, are skipped without any report.
            if (rule != null && rule.isEnabled() && rule.getSourcePort() != null && rule.getDestHost() != null && rule.getDestPort() != null) {
                try {
                    final int sourcePort = rule.getSourcePort();
                    // Without an end port, the range is just the single source port.
                    int sourceEndPort = rule.getSourcePort();
                    final int destPort = rule.getDestPort();

                    if (rule.getEndPort() != null) sourceEndPort = rule.getEndPort();

                    if (sourceEndPort < sourcePort) throw new IllegalArgumentException("End port is less than start port");
                    // A range may hold at most 129 ports: start 8000 with end 8128 passes, but end
                    // 8129 fails because 8000 + 128 < 8129.
                    if (sourcePort + 128 < sourceEndPort) throw new IllegalArgumentException("Too many ports in start port to end port range");

                    // a rule without a type is forwarded as TCP
                    if (rule.getType() == null || rule.getType().equals("TCP")) {
                        for (int srcPort = sourcePort; srcPort <= sourceEndPort; srcPort++) {
                            final com.xk72.proxy.forwarding.ConnectProxy proxy = new com.xk72.proxy.forwarding.ConnectProxy();
                            proxy.setHost(rule.getDestHost());
                            // Each source port forwards to the destination port at the same
                            // offset; for example, with source 8000-8002 and destination 9000,
                            // port 8001 forwards to 9001.
                            proxy.setPort(destPort + srcPort - sourcePort);
                            tool.context.getProxyManager().initServer(proxy);

                            // Without a source address, the listener binds the wildcard address on
                            // that port.
                            final InetSocketAddress endPoint = (rule.getSourceAddress() != null) ? new InetSocketAddress(rule.getSourceAddress(), srcPort) : new InetSocketAddress(srcPort);
                            proxy.listen(endPoint);
                            forwardingProxies.add(proxy);
                        }
                    }
                    else if (rule.getType().equals("UDP")) {
                        for (int srcPort = sourcePort; srcPort <= sourceEndPort; srcPort++) {
                            final DatagramForwardingProxyServer proxy = new DatagramForwardingProxyServer();
                            proxy.setHost(rule.getDestHost());
                            proxy.setPort(destPort + srcPort - sourcePort);
                            tool.context.getProxyManager().initServer(proxy);

                            final InetSocketAddress endPoint = (rule.getSourceAddress() != null) ? new InetSocketAddress(rule.getSourceAddress(), srcPort) : new InetSocketAddress(srcPort);
                            proxy.listen(endPoint);
                            forwardingProxies.add(proxy);
                        }
                    }
                } catch (Exception ex) {
                    // A failing rule is reported and the loop moves on to the next rule;
                    // forwarders that already started for that rule stay in the list, so stop
                    // still closes them.
                    CharlesContext.getInstance().error("Port Forwarding", "Failed to start port forwarding rule: " + rule, ex);
                }

            }
        }
        // The runner is registered even when no rule started a forwarder.
        tool.context.getProxyManager().addProxy(this);
    }

    @Override
    public void stop() throws IOException {
        tool.context.getProxyManager().removeProxy(this);
        for (int i=0; i<forwardingProxies.size(); i++) {
            final com.xk72.proxy.throttling.ConnectionSettings proxy = (com.xk72.proxy.throttling.ConnectionSettings) forwardingProxies.get(i);
            proxy.stop();
        }
        // Clearing the list lets startForwarding run again later without stopping old forwarders
        // twice.
        forwardingProxies.clear();
    }

    @Override
    public boolean isRunning() {
        // Always reports running, whether or not any forwarder exists.
        return true;
    }

    @Override
    public void setActive(boolean ms) {
    }

    @Override
    public void setLogging(boolean b) {
        // nothing to do
    }

    @Override
    public void addHosts(Collection<? extends ProxyHost> hosts) {
    }

    @Override
    public void removeHosts(Collection<? extends ProxyHost> hosts) {
    }

    @Override
    public void setPort(int port) {
    }

    @Override
    public int getPort() {
        return -1;
    }

    @Override
    public void setThrottling(ThrottleControl throttleControl, ThrottlingConfiguration config) {
        // A non-null config applies its settings to each forwarder and enables throttling; a null
        // config only disables throttling on each forwarder.
        if (config != null) {
            for (int i=0; i<forwardingProxies.size(); i++) {
                final com.xk72.proxy.throttling.ConnectionSettings proxy = (com.xk72.proxy.throttling.ConnectionSettings) forwardingProxies.get(i);
                ProxyManager.applyThrottling(throttleControl, proxy, config);
                proxy.setThrottleEnabled(true);
            }
        } else {
            for (int i=0; i<forwardingProxies.size(); i++) {
                final com.xk72.proxy.throttling.ConnectionSettings proxy = (com.xk72.proxy.throttling.ConnectionSettings) forwardingProxies.get(i);
                proxy.setThrottleEnabled(false);
            }
        }
    }

    @Override
    public void setExternalProxy(ExternalProxyConfiguration config) {
    }
}
