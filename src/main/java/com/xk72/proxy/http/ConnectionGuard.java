/*
 * Tracks a proxy connection's lifecycle with volatile flags, so one thread can ask for it to close
 * while another is using it. markInUse and release bracket each use. markClosing either closes the
 * socket at once or leaves the close to be seen through markInUse's return value. close shuts the
 * connection and then any attached close handler.
 */
package com.xk72.proxy.http;

import com.app.proxy.CloseHandler;
import com.app.proxy.ProxyConnection;

import java.io.IOException;

public final class ConnectionGuard {
	private final ProxyConnection connection;
	private volatile CloseHandler handler;

	private volatile boolean closing = false;
	private volatile boolean inUse = false;
	private volatile boolean closed = false;

	public ConnectionGuard(final ProxyConnection connection) {
		this.connection = connection;
	}

	public final void close() {
		// The flag is set before any closing happens, so isClosed reports true even if
		// connection.close throws.
		closed = true;

		try {
			connection.close();
		} catch (final IOException ex) {}

		if (handler != null) {
			// Other code that locks on the same handler object is kept out while its close runs.
			synchronized (handler) {
				try {
					handler.close();
				} catch (final IOException ex) {}
			}
		}
	}

	public final boolean isClosed() {
		return closed;
	}

	public final void markClosing() {
		closing = true;
		// The socket is closed immediately only while a user holds the connection. An idle
		// connection is left open with the closing flag set.
		if (inUse)
			try {
				connection.close();
			} catch (final IOException ex) {}
	}

	/**
	 * The flag is set only when canCheck is true. The returned value tells the caller whether
	 * markClosing has already been called.
	 */
	public final boolean markInUse(final boolean canCheck) {
		if (canCheck)
			inUse = true;
		return closing;
	}

	public final void release() {
		inUse = false;
	}

	public final ProxyConnection getConnection() {
		return connection;
	}

	public final void setHandler(final CloseHandler handler) {
		this.handler = handler;
	}

	public final CloseHandler getHandler() {
		return handler;
	}
}
