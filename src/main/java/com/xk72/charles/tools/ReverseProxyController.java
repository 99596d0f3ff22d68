/*
 * Runs one reverse proxy server per enabled rule and presents them to the proxy manager as a
 * single proxy. startServers builds, configures and binds each server, then registers this
 * controller. From then on, manager calls for throttling, external proxy, interception and hosts
 * are fanned out to every server in the list. stop unregisters the controller, stops each server
 * and empties the list. Port and logging settings have no single meaning across several servers,
 * so they are ignored.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyControl;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.net.ProxyHost;
import com.xk72.proxy.reverse.ReverseProxyServer;
import com.xk72.proxy.throttling.ConnectionSettings;
import com.xk72.throttle.ThrottleControl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

final class ReverseProxyController implements ProxyControl {

	/**
	 * Holds only servers whose listen call succeeded, so hasServers is false when no rule could
	 * bind.
	 */
	private final List<ReverseProxyServer> servers;

	private ReverseProxiesTool tool;

	ReverseProxyController(ReverseProxiesTool tool) {
		this.tool = tool;
		servers = new ArrayList<ReverseProxyServer>();
	}

	public final boolean hasServers() {
		if (!servers.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Rules that are null, disabled, or lack a source port or destination host are skipped. Each
	 * server starts with the current SSL decrypt flag and SSL location patterns, and is
	 * initialised by the proxy manager before binding. A bind failure is reported and that rule
	 * skipped. The controller registers with the manager even if no server started.
	 */
	public final void startServers() {
		ReverseProxiesTool.ReverseProxiesConfiguration configuration = (ReverseProxiesTool.ReverseProxiesConfiguration) tool.getConfiguration();
		for (Iterator iterator = configuration.getReverseProxies().iterator(); iterator.hasNext();) {
			ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy rule = (ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy) iterator.next();
			if (rule != null && rule.isEnabled() && rule.getSourcePort() != null && rule.getDestHost() != null) {
				ReverseProxyServer server = new ReverseProxyServer();
				server.setTargetHost(rule.getDestHost());
				server.setTargetPort(rule.getDestPortOrDefault());
				server.setRewriteEnabled(rule.isRewriteRedirects());
				server.setPreserveHost(rule.isPreserveHostHeader());
				server.setInterceptEnabled(tool.context.getConfiguration().getProxyConfiguration().isDecryptSSL());
				server.setHosts(tool.context.getConfiguration().getProxyConfiguration().getSSLLocations().getLocationPatterns());
				tool.context.getProxyManager().initServer(server);
				try {
					InetSocketAddress bindAddress;
					if (rule.getSourceAddress() != null) {
						// A configured source address limits the listener to that interface;
						// otherwise the port-only constructor binds the wildcard address.
						bindAddress = new InetSocketAddress(rule.getSourceAddress(), rule.getSourcePort());
					} else {
						bindAddress = new InetSocketAddress(rule.getSourcePort());
					}
					server.listen(bindAddress);
					servers.add(server);
				} catch (IOException e) {
					CharlesContext.getInstance().error("Reverse Proxies", "Failed to start reverse proxy rule: " + rule, e);
				}
			}
		}
		tool.context.getProxyManager().addProxy(this);
	}

	@Override
	public final void stop() throws IOException {
		// The controller is removed from the manager first, so it gets no further settings calls
		// while its servers shut down.
		tool.context.getProxyManager().removeProxy(this);
		for (int i = 0, n = servers.size(); i < n; i++) {
			ConnectionSettings settings = servers.get(i);
			settings.stop();
		}
		servers.clear();
	}

	@Override
	public final void setPort(int port) {
	}

	@Override
	public final int getPort() {
		// -1 stands for "no single port" across several servers.
		return -1;
	}

	@Override
	public final boolean isRunning() {
		// Reports running unconditionally, whether or not any server is listening.
		return true;
	}

	@Override
	public final void setThrottling(ThrottleControl bucket, ThrottlingConfiguration configuration) {
		if (configuration != null) {
			for (int i = 0; i < servers.size(); i++) {
				ConnectionSettings cs = servers.get(i);
				ProxyManager.applyThrottling(bucket, cs, configuration);
				cs.setThrottleEnabled(true);
			}
		} else {
			for (int i = 0; i < servers.size(); i++) {
				ConnectionSettings cs = servers.get(i);
				cs.setThrottleEnabled(false);
			}
		}
	}

	@Override
	public final void setExternalProxy(ExternalProxyConfiguration proxyConfig) {
		for (int i = 0, n = servers.size(); i < n; i++) {
			ConnectionSettings cs = servers.get(i);
			ProxyManager.configureExternalProxy(cs, proxyConfig);
		}
	}

	@Override
	public final void setLogging(boolean enabled) {
	}

	@Override
	public final void setActive(boolean active) {
		for (int i = 0, n = servers.size(); i < n; i++) {
			ReverseProxyServer server = servers.get(i);
			server.setInterceptEnabled(active);
		}
	}

	@Override
	public final void addHosts(Collection<? extends ProxyHost> hosts) {
		for (int i = 0, n = servers.size(); i < n; i++) {
			ReverseProxyServer server = servers.get(i);
			server.setHosts(hosts);
		}
	}

	@Override
	public final void removeHosts(Collection<? extends ProxyHost> hosts) {
		for (int i = 0, n = servers.size(); i < n; i++) {
			ReverseProxyServer server = servers.get(i);
			// Open connections to removed hosts are closed, as on the main proxy.
			server.notifyMatchingHosts(hosts);
		}
	}

}
