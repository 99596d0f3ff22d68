/*
 * Reads a single no_context_takeover flag from the negotiated parameters, by key presence only.
 * createEncoder and createDecoder each return a new DeflateDecoder that carries that flag.
 */
package com.xk72.proxy.websocket.compression;

import com.xk72.proxy.websocket.FrameCompressor;
import com.xk72.proxy.websocket.WebSocketExtension;

import java.util.Map;

public final class NoContextTakeoverExtension extends WebSocketExtension {
  private boolean noContextTakeover;

  public NoContextTakeoverExtension(Map<String, String> params) {
    noContextTakeover = params.containsKey("no_context_takeover");
  }

  @Override public final FrameCompressor createEncoder() {
    return new DeflateDecoder(noContextTakeover);
  }

  @Override public final FrameCompressor createDecoder() {
    return new DeflateDecoder(noContextTakeover);
  }
}
