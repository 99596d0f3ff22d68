/*
 * Forwards each message parsed from the client side of a WebSocket to the ProxyConnector as a
 * request message event, and reports parsing as aborted when onClose is called. A ProxyException
 * from either call is logged as a warning on the request copier's logger and is not rethrown, so
 * the caller carries on.
 */
package com.xk72.proxy.websocket;

import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.relay.ProxyConnector;

import java.util.logging.Level;

final class RequestListener implements WebSocketListener {

	private RequestWebSocketCopier copier;
	private ProxyConnector connection;
	private ProxyEvent event;

	RequestListener(RequestWebSocketCopier copier, ProxyConnector connection, ProxyEvent event) {
		this.connection = connection;
		this.event = event;
	}

	@Override
	public final void onMessage(WebSocketMessage message) {
		try {
			connection.fireReceivingRequestWebSocketMessage(event, message);
		} catch (ProxyException e) {
			RequestWebSocketCopier.LOG.log(Level.WARNING, e.toString(), e);
		}
	}


	@Override
	public final void onClose() {
		try {
			connection.fireRequestWebSocketMessageParsingAborted(event);
		} catch (ProxyException e) {
			RequestWebSocketCopier.LOG.log(Level.WARNING, e.toString(), e);
		}
	}

}
