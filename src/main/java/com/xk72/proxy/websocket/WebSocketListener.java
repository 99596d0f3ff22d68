/*
 * Receives decoded messages, and a close notice, from a WebSocket message parser.
 */
package com.xk72.proxy.websocket;

public interface WebSocketListener {
	void onMessage(WebSocketMessage message);

	void onClose();
}
