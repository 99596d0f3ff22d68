/*
 * Pairs a proxied event with the guard that can close its connection, and records whether it was
 * chosen for SSL decoding when it was seen.
 */
package com.xk72.proxy.ssl.intercept;

import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectionGuard;

final class PendingEvent {

	public final ProxyEvent event;
	public final ConnectionGuard handler;

	public final boolean intercepted;

	public PendingEvent(ProxyEvent event, ConnectionGuard handler, boolean intercepted) {
		this.event = event;
		this.handler = handler;
		this.intercepted = intercepted;
	}

}
