/*
 * Client connection whose per-connection state object is a new AbstractHttpProxyHandler bound to
 * this connection.
 */
package com.xk72.proxy.http;

import com.app.proxy.ConnectionState;
import com.xk72.proxy.relay.ClientConnection;

public final class HttpProxyFactory extends ClientConnection {
	@Override
	protected final ConnectionState createHandler() {
		return new AbstractHttpProxyHandler(this);
	}
}
