/*
 * Gives each thread its own UTF-8 decoder, because a CharsetDecoder keeps state between calls.
 */
package com.xk72.proxy.websocket;

import java.nio.charset.CharsetDecoder;

final class DecoderThreadLocal extends ThreadLocal {

	private static CharsetDecoder createDecoder() {
		return WebSocketMessage.UTF_8.newDecoder();
	}

	@Override
	protected final Object initialValue() {
		return WebSocketMessage.UTF_8.newDecoder();
	}

}
