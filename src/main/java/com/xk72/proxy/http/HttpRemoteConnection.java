/*
 * Opens and reuses the outbound socket for a proxied request. It connects through an external HTTP
 * or HTTPS proxy, through SOCKS, or directly after DNS resolution, and records the chosen route in
 * proxyType, remoteAddress, remotePort, socksHost and socksPort. needsNewConnection compares later
 * events against these fields to decide whether the socket can be reused. connect also fills in
 * timing, address and port details on the event and fires the connector's resolving, connecting
 * and connected callbacks in that order.
 */
package com.xk72.proxy.http;

import com.app.proxy.SocketRemoteConnection;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.dns.DnsResolver;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.relay.ProxyConnector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpRemoteConnection extends SocketRemoteConnection {
	private static final Logger log = Logger.getLogger("com.xk72.proxy.http.HttpRemoteConnection");

	protected ProxyConnector connector;

	private String proxyType;
	private String socksHost;
	private int socksPort;

	public HttpRemoteConnection(final ProxyConnector connector) {
		this.connector = connector;
	}

	@Override
	public void connect(final ProxyEvent e) throws ProxyException, IOException {
		long t;

		// An external HTTP or HTTPS proxy is used only when the event has no fixed remote address.
		// The target address and port are then cleared, because the socket goes to the proxy
		// rather than to the target.
		if (e.getRemoteAddress() == null && connector.useExternalProxy(e.getHost(), e.getProtocol())) {
			if (log.isLoggable(Level.FINE))
				log.fine("Establishing " + e.getProtocol() + " proxy connection");
			proxyType = e.getProtocol();
			remoteAddress = null;
			remotePort = 0;
			connector.fireConnectingToRemote(e);
			t = System.currentTimeMillis();
			socket = connector.connectToExternal(e.getProtocol(), e.getHost(), e.getPortOrDefault());
		} else if (e.getRemoteAddress() != null && e.getRemoteAddress().isLoopbackAddress() || !connector.useExternalProxy(e.getHost(), "socks")) {
			proxyType = null;
			remoteAddress = e.getRemoteAddress();
			remotePort = e.getRemotePort();

			// The DNS time is stored in finally, so it is recorded even when resolution throws.
			// The resolved address is written back to the event.
			if (remoteAddress == null) {
				connector.fireResolvingRemote(e);

				t = System.currentTimeMillis();
				try {
					remoteAddress = DnsResolver.resolve(e.getHost());
				} finally {
					e.setDnsDuration(System.currentTimeMillis() - t);
				}
				e.setRemoteAddress(remoteAddress);
			}
			// A remote port of 0 means none was set, so the protocol's default port is used and
			// written back to the event.
			if (remotePort == 0)
				e.setRemotePort(remotePort = e.getPortOrDefault());

			connector.fireConnectingToRemote(e);

			t = System.currentTimeMillis();
			socket = connector.connect(e.getProtocol(), remoteAddress, e.getHost(), remotePort);
		} else {
			if (log.isLoggable(Level.FINE))
				log.fine("Establishing SOCKS proxy connection");

			remoteAddress = null;
			remotePort = 0;
			connector.fireConnectingToRemote(e);
			t = System.currentTimeMillis();
			if (e.getRemoteAddress() == null)
				socket = connector.connect(e.getProtocol(), null, e.getHost(), e.getPortOrDefault());
			else
				socket = connector.connect(e.getProtocol(), e.getRemoteAddress(), e.getHost(), e.getPortOrDefault());
			proxyType = "socks";
			socksHost = e.getHost();
			socksPort = e.getPortOrDefault();
		}

		if (log.isLoggable(Level.FINE))
			log.fine("Established connection to " + socket.getRemoteSocketAddress());

		// Connect time runs from just before the connect call to here. It includes stream setup
		// and attribute recording, but DNS time is recorded separately.
		activeSocket = socket;

		addConnectionAttributes(e);

		e.setRemoteLocalPort(activeSocket.getLocalPort());
		e.setKeptAlive(false);

		outputStream = socket.getOutputStream();
		inputStream = socket.getInputStream();

		e.setConnectDuration(System.currentTimeMillis() - t);

		connector.fireConnectedToRemote(e);

		// The writer and reader wrap the raw socket streams and are created only after the
		// connected callback has fired.
		writer = new HttpRequestWriter(outputStream);
		reader = new ConnectionInput(inputStream);
	}

	/**
	 * Returns true when the event's target differs from this connection's target.
	 */
	@Override
	public boolean needsNewConnection(final ProxyEvent e) {
		int port;
		InetAddress a;
		String s;

		// Through an HTTP or HTTPS proxy, the socket is reused only for events with no fixed
		// address and the same proxy protocol.
		if (connector.useExternalProxy(e.getHost(), e.getProtocol())) {
			if (e.getRemoteAddress() != null)
				return true;
			if (!matches(proxyType, e.getProtocol()))
				return true;
		} else {
			if (connector.useExternalProxy(e.getHost(), "socks")) {
				if (e.getRemoteAddress() != null && e.getRemoteAddress().isLoopbackAddress())
					return true;
				if (!matches(proxyType, "socks"))
					return true;
				if (!e.getHost().equals(socksHost) || e.getPortOrDefault() != socksPort)
					return true;
			} else {
				// Direct route: the ports must match first. An event port of 0 falls back to the
				// protocol default, mirroring connect.
				port = e.getRemotePort();
				if (port == 0)
					port = e.getPortOrDefault();

				if (port != remotePort)
					return true;

				a = e.getRemoteAddress();
				if (a != null) {
					if (!matches(a, remoteAddress))
						return true;
				} else {
					// When the event has no address, the host name is compared to the connected
					// address's host name. Only on a mismatch is the host resolved and compared by
					// address. A resolution failure is swallowed, and the null address goes to the
					// comparison.
					s = remoteAddress == null ? null : remoteAddress.getHostName();
					if (!matches(e.getHost(), s)) {
						long t = System.currentTimeMillis();
						try {
							a = DnsResolver.resolve(e.getHost());
							e.setRemoteAddress(a);
						} catch (final UnknownHostException ex) {} finally {
							e.setDnsDuration(System.currentTimeMillis() - t);
						}
						if (!matches(a, remoteAddress))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Fills in only the address, port and local port the event does not already carry, taking them
	 * from this connection, and then re-adds the connection attributes.
	 */
	@Override
	public final void recordStreamDetails(final ProxyEvent e) {
		if (e.getRemoteAddress() == null)
			e.setRemoteAddress(remoteAddress);
		if (e.getRemotePort() == 0)
			e.setRemotePort(remotePort);
		if (activeSocket != null && e.getRemoteLocalPort() == 0)
			e.setRemoteLocalPort(activeSocket.getLocalPort());

		addConnectionAttributes(e);
	}

	private int identityHash() {
		return System.identityHashCode(socket);
	}

	/**
	 * Labels the event with "#" and the socket's identity hash, so events sharing one socket show
	 * the same label. When a proxy is in use, it also records the proxy's address and port under
	 * "<type> Proxy".
	 */
	public void addConnectionAttributes(final ProxyEvent e) {
		if (socket != null) {
			e.setConnectionAttribute("Connection", "#" + identityHash());
			if (proxyType != null)
				e.setConnectionAttribute(proxyType + " Proxy", socket.getInetAddress().toString() + socket.getPort());
		}
	}

	/**
	 * The kind of proxy the connection goes through ("http", "https" or "socks"), or null for a
	 * direct connection.
	 */
	protected final String getProxyType() {
		return proxyType;
	}

	/**
	 * Adds the local address's host name in brackets once the socket has a local address.
	 */
	public final String describe() {
		final InetAddress ia = getLocalAddress();
		if (ia == null)
			return "#" + identityHash();
		else
			return "#" + identityHash() + " [" + ia.getHostName() + "]";
	}

	@Override
	public boolean isSecure() {
		return false;
	}
}
