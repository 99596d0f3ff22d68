/*
 * Extends the server-to-client byte copy so that each chunk is also fed to a WebSocket parser
 * tagged SERVER. The parser is given the connection's extensions, and ResponseListener reports
 * every message it decodes.
 */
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

	private final WebSocketMessageParser parser;

	public ResponseWebSocketCopier(InputStream in, OutputStream out, ProxyConnector connector, ProxyEvent event, WebSocketExtension[] webSocketExtensions) {
		super(in, out, connector, event);
		this.parser = new WebSocketMessageParser(WebSocketMessage.Source.SERVER, webSocketExtensions, new ResponseListener(this, connector, event));
	}

	@Override
	protected final void onData(byte[] buffer, int length, int total) {
		// The base copier handles the chunk first; only the first length bytes of the buffer are
		// passed on to the parser.
		super.onData(buffer, length, total);
		this.parser.receive(buffer, 0, length);
	}

}
