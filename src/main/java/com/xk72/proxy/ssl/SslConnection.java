/*
 * A remote connection that, for https events, layers an SSL socket over the connected socket. It
 * retries the handshake with successive configurations from SSLSocketConfigurationGenerator until
 * one succeeds or the options run out. processEvent sets the SSL mode, and bindChannel runs the
 * handshake loop. Each failed attempt closes the connection and processes the event again before
 * the next configuration is tried. A HandshakeTracker per attempt records handshake details and
 * lets other threads wait for completion.
 */
package com.xk72.proxy.ssl;

import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ProxySettings;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.relay.ProxyConnector;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;

import org.eclipse.jetty.alpn.ALPN;

public final class SslConnection extends ConnectRemoteConnection {

	static final Logger LOG = Logger.getLogger("com.xk72.proxy.ssl.SSLRemoteConnection");

	/**
	 * Written by HandshakeTracker when a handshake completes; it stays null until then.
	 */
	Certificate[] peerCertificates;

	private HandshakeTracker handshakeTracker;

	private boolean sslEnabled;

	public SslConnection(ProxyConnector connector, ProxyEvent sendingEvent) {
		super(connector, sendingEvent);
	}

	@Override
	public final boolean isSecure() {
		return true;
	}
	
	public final Certificate[] getPeerCertificates() {
		return peerCertificates;
	}

	/**
	 * Returns true when no handshake has been started; otherwise it blocks until the latest
	 * handshake finishes and returns false only if interrupted.
	 */
	public final boolean awaitHandshake() {
		if (handshakeTracker != null) {
			return handshakeTracker.awaitCompletion();
		}
		return true;
	}

	private boolean isSslEnabled() {
		return sslEnabled;
	}

	@Override
	public final boolean needsTunnel(final ProxyEvent event) {
		// A change between https and plain scheme compared with the current mode forces a tunnel,
		// whatever the parent class decides.
		if (ProtobufSupport.isHttpsScheme(event.getProtocol()) != isSslEnabled()) {
			return true;
		}
		return super.needsTunnel(event);
	}

	@Override
	public final void processEvent(ProxyEvent event) throws ProxyException, IOException {
		if (ProtobufSupport.isHttpsScheme(event.getProtocol())) {
			this.sslEnabled = true;
			super.processEvent(event);

			// Without a tunnel the plain streams are dropped here; connectWith sets input and
			// output over the SSL socket once a handshake succeeds.
			if (!tunnelInProgress) {
				this.input = null;
				this.output = null;
				return;
			}
		}
		else {
			this.sslEnabled = false;
			super.processEvent(event);
		}
	}

	@Override
	@SneakyThrows
	public final void bindChannel(final ProxyEvent event, final ProxySettings connection) {
		super.bindChannel(event, connection);

		// The handshake is done here only for https events that are not tunnelled; otherwise the
		// parent's binding is left as is.
		if (sslEnabled && !tunnelInProgress) {
			IOException initialError = null;

			final SSLSocketConfigurationGenerator configurationGenerator = new SSLSocketConfigurationGenerator(connection);

			// Each failure calls retryWithNextConfiguration, which may throw to end the loop, or
			// reconnects so that the next configuration starts on a fresh socket.
			for (SessionKey config = configurationGenerator.nextConfiguration(event); config != null; config = configurationGenerator.nextConfiguration(event)) {
				try {
					connectWith(event, config);
					configurationGenerator.rememberConfiguration(event);
					// exiting here means success, we populated this.sslSocket
					return;
				}
				catch (SSLException e) {
					if (initialError == null) {
						initialError = e;
					}
					retryWithNextConfiguration(configurationGenerator, event, config, e);
				}
				catch (SocketException e) {
					// Only a socket error whose message is exactly "Connection reset" is treated
					// as a rejected configuration; any other socket error is rethrown at once.
					if (!"Connection reset".equals(e.getMessage())) {
						throw e;
					}
					if (initialError == null) {
						initialError = e;
					}
					retryWithNextConfiguration(configurationGenerator, event, config, e);
				}
			}

			// if we got here then all our possible configurations caused exceptions
			// one is as good as another, so just throw the first error
			if (initialError != null) {
				throw initialError;
			}
			// Reached only when the generator returned no configuration at all, since every caught
			// failure sets initialError.
			throw new IOException("Unable to generate SSL configuration for connection");
		}
	}

	private void retryWithNextConfiguration(SSLSocketConfigurationGenerator configurationGenerator, ProxyEvent event, SessionKey config, IOException e) throws ProxyException, IOException {
		// An unrecognized_name alert does not depend on protocol or cipher choice, so it is
		// rethrown without recording a failure or trying more configurations.
		if (isUnrecognizedNameAlert(e)) {
			// The server does not recognise the requested host name
			// Fail here, not after more SSL handshakes
			throw e;
		}

		configurationGenerator.recordFailure(event, config);
		if (configurationGenerator.isComplete()) {
			// we have tried all configurations, abort now
			throw e;
		}
		LOG.info("Handshake exception for " + event.getHost() + ", attempting with different configuration: " + e);

		// The failed handshake leaves the connection unusable, so it is closed and the event
		// processed again to reconnect before the loop's next attempt.
		close();
		processEvent(event);
	}

	private static boolean isUnrecognizedNameAlert(IOException e) {
		if (e instanceof SSLProtocolException) {
			// Compared with the exact message text, including the two spaces; any other wording
			// does not match.
			if ("handshake alert:  unrecognized_name".equals(((SSLProtocolException) e).getMessage())) {
				return true;
			}
		}
		return false;
	}

	private void connectWith(ProxyEvent event, SessionKey config) throws IOException {
		// For example, "a.b." becomes "a.b", and that name is used both for the context and for
		// the socket's host.
		final String host = stripTrailingDot(event.getHost());

		final SSLContext sslContext = SSLContextFactory.createDynamicContext(host, event.getPortOrDefault());
		final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
		// The SSL socket wraps the already connected socket, and the true argument closes that
		// socket when the SSL socket closes.
		final SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, host, event.getPortOrDefault(), true);
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Connecting to " + host + " with configuration: " + config);
		}

		// Null arrays in the configuration leave the socket's default protocols or suites in
		// place.
		if (config.getEnabledProtocols() != null) {
			sslSocket.setEnabledProtocols(config.getEnabledProtocols());
		}

		if (config.getEnabledCiphers() != null) {
			sslSocket.setEnabledCipherSuites(config.getEnabledCiphers());
		}
		else {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Default enabled protocols are: " + Arrays.toString(sslSocket.getEnabledCipherSuites()));
			}
		}

		// The tracker is created and attached before startHandshake so that its start time and
		// completion callback cover this handshake.
		handshakeTracker = new HandshakeTracker(this, event, identityHash());
		sslSocket.addHandshakeCompletedListener(handshakeTracker);
		sslSocket.setUseClientMode(true);

		final List<String> hostNames = identityHash().getHostNames();
		// ALPN is registered only when host names are available; otherwise no ALPN callback is
		// installed.
		if (hostNames != null && !hostNames.isEmpty()) {
			ALPN.put(sslSocket, new AlpnClientCallback(this, hostNames, sslSocket, event));
		}

		// A failed handshake throws here, so the fields below are set only after a successful
		// handshake.
		sslSocket.startHandshake();

		this.sslSocket = sslSocket;
		this.output = new HttpRequestWriter(new BufferedOutputStream(sslSocket.getOutputStream()));
		this.input = new ConnectionInput(new SslRawInputStream(this, sslSocket.getInputStream()));
	}

	private static String stripTrailingDot(String host) {
		if (host.endsWith(".")) {
			return host.substring(0, host.length() - 1);
		}
		return host;
	}

}
