// Stand-in for org.eclipse.jetty.alpn.ALPN (alpn-api), whose negotiation needed a boot class path
// agent that Java 9+ lacks; it hands the work on to the JDK's own ALPN (SSLParameters,
// SSLSocket.setHandshakeApplicationProtocolSelector and getApplicationProtocol).
package org.eclipse.jetty.alpn;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Registers a provider for one socket before its handshake. A server provider chooses from the
 * client's protocols during the handshake; a client provider offers its protocols and learns the
 * server's choice once the handshake completes. A provider still registered when the handshake
 * completes is told the peer did not negotiate.
 */
public class ALPN {

	private static final Map<SSLSocket, Provider> providers = Collections.synchronizedMap(new WeakHashMap<SSLSocket, Provider>());

	/**
	 * Only SSLSocket is taken here; Jetty's ALPN also has put and remove for SSLEngine.
	 */
	public static void put(final SSLSocket socket, final Provider provider) {
		providers.put(socket, provider);
		if (provider instanceof ServerProvider) {
			socket.setHandshakeApplicationProtocolSelector((sslSocket, protocols) -> {
				try {
					final String selected = ((ServerProvider) provider).select(protocols);
					// An empty name goes on without ALPN rather than failing the handshake.
					return selected == null ? "" : selected;
				} catch (SSLException e) {
					return null;
				}
			});
		} else if (provider instanceof ClientProvider) {
			final List<String> protocols = ((ClientProvider) provider).protocols();
			final SSLParameters parameters = socket.getSSLParameters();
			parameters.setApplicationProtocols(protocols.toArray(new String[0]));
			socket.setSSLParameters(parameters);
		}
		socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
			@Override
			public void handshakeCompleted(final HandshakeCompletedEvent event) {
				socket.removeHandshakeCompletedListener(this);
				if (providers.get(socket) != provider) {
					return;
				}
				final String protocol = socket.getApplicationProtocol();
				if (provider instanceof ClientProvider && protocol != null && !protocol.isEmpty()) {
					try {
						((ClientProvider) provider).selected(protocol);
					} catch (SSLException e) {
						closeQuietly(socket);
					}
				} else if (provider instanceof ClientProvider) {
					((ClientProvider) provider).unsupported();
				} else if (provider instanceof ServerProvider) {
					((ServerProvider) provider).unsupported();
				}
			}
		});
	}

	public static Provider remove(final SSLSocket socket) {
		return providers.remove(socket);
	}

	private static void closeQuietly(final SSLSocket socket) {
		try {
			socket.close();
		} catch (java.io.IOException e) {
			// the connection is given up either way
		}
	}

	public interface Provider {
	}

	public interface ClientProvider extends Provider {
		List<String> protocols();

		void unsupported();

		void selected(String protocol) throws SSLException;
	}

	public interface ServerProvider extends Provider {
		void unsupported();

		String select(List<String> protocols) throws SSLException;
	}
}
