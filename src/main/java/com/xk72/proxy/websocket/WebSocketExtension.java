/*
 * A base extension whose four factory methods all return null; subclasses override the ones they
 * support.
 */
package com.xk72.proxy.websocket;

public class WebSocketExtension {

	public FrameCompressor createEncoder() {
		return null;
	}

	public FrameCompressor createDecoder() {
		return null;
	}

	public FrameCompressor createRequestDecoder() {
		return null;
	}

	public FrameCompressor createResponseDecoder() {
		return null;
	}

}
