package com.xk72.proxy.ssl;

import com.app.proxy.CloseHandler;
import com.app.proxy.ProxyConnection;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.charles.lib.BNFParser;
import com.xk72.proxy.http.AbstractHttpProxyHandler;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ConnectionGuard;
import com.xk72.proxy.http.ProxySettings;
import com.xk72.proxy.relay.ClientConnection;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * The HTTP proxy handler that decrypts CONNECT tunnels when its server, as an
 * {@link SslLocationChecker}, says the host is to be intercepted: it connects to the server over
 * TLS, then completes the client's handshake with a certificate for the host signed by the proxy's
 * root certificate, so that the requests in the tunnel are read and relayed as https. Tunnels to
 * other hosts are relayed untouched.
 */
public class SslHttpProxyHandler extends AbstractHttpProxyHandler {

	private static final Logger LOG = Logger.getLogger("com.xk72.proxy.ssl.SslHttpProxyHandler");

	/**
	 * Whether the CONNECT being handled is decrypted.
	 */
	private boolean intercepting;

	public SslHttpProxyHandler(final ClientConnection server) {
		super(server);
	}

	@Override
	protected CloseHandler connectThrough(final CloseHandler remoteConnection, final ConnectionGuard connectionGuard) throws ProxyException, IOException {
		final ProxyEvent event = this.currentEvent;
		final SslLocationChecker checker = this.server instanceof SslLocationChecker ? (SslLocationChecker) this.server : null;
		// Set before the call: protocolForPort, newRemoteConnection, createNegotiation and
		// keepClientConnection all read this flag while super.connectThrough runs.
		this.intercepting = checker != null && checker.intercept(event, connectionGuard);
		try {
			return super.connectThrough(remoteConnection, connectionGuard);
		} finally {
			// Cleared even when the tunnel fails, so the next CONNECT on this handler starts out
			// not intercepted.
			this.intercepting = false;
			if (checker != null) {
				// Drops the checker's state for this event. It runs even if intercept returned
				// false.
				checker.remove(event);
			}
		}
	}

	/**
	 * A decrypted tunnel carries https, whatever its port.
	 */
	@Override
	protected String protocolForPort(final ProxyEvent proxyEvent) {
		if (this.intercepting) {
			return "https";
		}
		return super.protocolForPort(proxyEvent);
	}

	@Override
	public ConnectRemoteConnection newRemoteConnection(final ClientConnection server, final ProxyEvent proxyEvent) {
		if (this.intercepting) {
			return new SslConnection(server, proxyEvent);
		}
		return super.newRemoteConnection(server, proxyEvent);
	}

	/**
	 * Reads what the client's ClientHello offers (protocol version, cipher suites, ALPN
	 * protocols), leaving it unread for the handshake, so that the server is met with the same.
	 */
	@Override
	public ProxySettings createNegotiation(final ProxyEvent proxyEvent, final ProxyConnection proxyConnection) {
		final ProxySettings settings = super.createNegotiation(proxyEvent, proxyConnection);
		if (this.intercepting) {
			try {
				// A ClientHello that cannot be read is only logged. The handshake then goes on
				// with the settings from super.
				BNFParser.parseHelloMessages(proxyConnection.getSource(), settings);
			} catch (IOException | RuntimeException e) {
				LOG.log(Level.FINE, "Could not read the client hello for " + proxyEvent.getHost() + ": " + e, e);
			}
		}
		return settings;
	}

	/**
	 * Once the server's handshake is done, completes the client's with a certificate for the host
	 * modelled on the server's, and goes on over the decrypted connection.
	 */
	@Override
	public ProxyConnection keepClientConnection(final ConnectRemoteConnection connectRemoteConnection, final ProxyEvent event, final ProxyConnection proxyConnection) throws IOException {
		if (!this.intercepting || !(connectRemoteConnection instanceof SslConnection)) {
			return super.keepClientConnection(connectRemoteConnection, event, proxyConnection);
		}
		final SslConnection sslConnection = (SslConnection) connectRemoteConnection;
		// The server's certificates exist only after its handshake, so this waits for it first.
		sslConnection.awaitHandshake();
		final String host = event.getHost();
		final Certificate[] peerCertificates = sslConnection.getPeerCertificates();
		final SSLContext sslContext;
		// If the server gave no X.509 leaf certificate, the client's certificate is made from the
		// host name alone.
		if (peerCertificates != null && peerCertificates.length > 0 && peerCertificates[0] instanceof X509Certificate) {
			sslContext = SSLContextFactory.createContextFromCertificate((X509Certificate) peerCertificates[0], host);
		} else {
			sslContext = SSLContextFactory.createSslContext(host);
		}
		final SslClientConnection clientSslConnection = new SslClientConnection(sslContext, proxyConnection, sslConnection.identityHash());
		event.setClientSslDuration(clientSslConnection.getHandshakeTime());
		return clientSslConnection;
	}
}
