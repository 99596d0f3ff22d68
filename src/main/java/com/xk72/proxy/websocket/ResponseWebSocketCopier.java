package com.xk72.proxy.websocket;

import com.app.proxy.ProxyEvent;
import com.xk72.proxy.relay.ProxyConnector;
import com.xk72.proxy.relay.ResponseCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Copies bytes from one stream to another bidirectionally
 */
public final class ResponseWebSocketCopier extends ResponseCopier {

	static final Logger LOG = Logger.getLogger(ResponseWebSocketCopier.class.getName());

	private final WebSocketMessageParser deflater;

	/**
	 * Feeds server-to-client bytes to a frame parser whose listener reports messages to the
	 * connector.
	 */
	public ResponseWebSocketCopier(InputStream in, OutputStream out, ProxyConnector connector, ProxyEvent event, WebSocketExtension[] webSocketExtensions) {
		super(in, out, connector, event);
		this.deflater = new WebSocketMessageParser(WebSocketMessage.Source.SERVER, webSocketExtensions, new ResponseListener(this, connector, event));
	}

	@Override
	protected final void onData(byte[] temp, int offset, int bytes) {
		// The bytes are forwarded by the superclass before the parser sees them.
		super.onData(temp, offset, bytes);
		this.deflater.receive(temp, 0, offset);
	}

}
