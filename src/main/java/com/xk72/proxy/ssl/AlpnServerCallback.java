package com.xk72.proxy.ssl;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.eclipse.jetty.alpn.ALPN;

/**
 * Handles the Jetty ALPN callback that is issued when ALPN is being used to
 * negotiate a protocol preference.
 * 
 */
final class AlpnServerCallback implements ALPN.ServerProvider {
	
	private SslClientConnection owner;

	/**
	 * The socket to perform negotiation on.
	 */
	private SSLSocket socket;

	/**
	 * The timing information associated with the connection.
	 */
	private HandshakeTiming timing;

	/**
	 * The protocol to prefer if the client offers it.
	 */
	private String preferred;

	/**
	 * Creates a new ALPN negotiation, with the specified socket etc..
	 * 
	 * @param owner
	 *            The connection being negotiated.
	 * @param socket
	 *            The socket requiring ALPN negotiation.
	 * @param timing
	 *            The timing information associated with the connection.
	 * @param preferred
	 *            The protocol to prefer if the client offers it.
	 */
	AlpnServerCallback(final SslClientConnection owner, final SSLSocket socket, final HandshakeTiming timing, final String preferred) {
		// owner is never assigned here, so the field stays null.
		super();
		this.socket = socket;
		this.timing = timing;
		this.preferred = preferred;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void unsupported() {
		// Dropping the socket entry stops further callbacks; the empty label wakes the waiting
		// handshake with no protocol.
		ALPN.remove(this.socket);

		synchronized (this.timing) {
			this.timing.label = "";
			this.timing.notifyAll();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String select(final List<String> protocols) {
		// Removed before choosing so the socket entry is dropped even if the choice fails.
		ALPN.remove(this.socket);

		final String chosen = this.chooseProtocol(protocols);

		synchronized (this.timing) {
			// A null choice is stored as empty so the waiter sees a non-null label and stops
			// waiting.
			this.timing.label = chosen == null ? "" : chosen;
			this.timing.notifyAll();
		}

		// Returning null tells ALPN no protocol was selected.
		return chosen;
	}

	/**
	 * Returns the protocol that should be used given the specified list of
	 * protocols.
	 * 
	 * @param protocolList
	 *            The protocols to choose from.
	 * 
	 * @return The protocol, or <code>null</code> if none could be selected.
	 */
	private String chooseProtocol(final List<String> protocolList) {
		if (this.preferred != null) {
			// The preferred protocol wins only if the client offered it; otherwise http/1.1 is the
			// fallback.
			if (protocolList.contains(this.preferred)) {
				return this.preferred;
			}
		}

		if (protocolList.contains("http/1.1")) {
			return "http/1.1";
		}

		return null;
	}
}
