/*
 * Reads the two context-takeover flags from the negotiated extension parameters and gives each to
 * a new DeflateDecoder: the client flag goes to the request decoder and the server flag to the
 * response decoder. Only whether each key is present counts, not its value.
 */
package com.xk72.proxy.websocket.compression;

import com.xk72.proxy.websocket.FrameCompressor;
import com.xk72.proxy.websocket.WebSocketExtension;

import java.util.Map;

public final class ContextTakeoverExtension extends WebSocketExtension {
  private boolean clientNoContextTakeover;
  private boolean serverNoContextTakeover;

  public ContextTakeoverExtension(Map<String, String> params) {
    clientNoContextTakeover = params.containsKey("client_no_context_takeover");
    serverNoContextTakeover = params.containsKey("server_no_context_takeover");
  }

  @Override public final FrameCompressor createRequestDecoder() {
    return new DeflateDecoder(clientNoContextTakeover);
  }

  @Override public final FrameCompressor createResponseDecoder() {
    return new DeflateDecoder(serverNoContextTakeover);
  }
}
