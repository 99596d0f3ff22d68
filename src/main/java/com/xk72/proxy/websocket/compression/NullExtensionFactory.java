/*
 * An extension with no compression. Every factory method returns null, so callers get no
 * FrameCompressor for encoding, decoding, requests or responses.
 */
package com.xk72.proxy.websocket.compression;

import com.xk72.proxy.websocket.FrameCompressor;
import com.xk72.proxy.websocket.WebSocketExtension;

public class NullExtensionFactory extends WebSocketExtension {

  @Override public FrameCompressor createEncoder() {
    return null;
  }

  @Override public FrameCompressor createDecoder() {
    return null;
  }

  @Override public FrameCompressor createRequestDecoder() {
    return null;
  }

  @Override public FrameCompressor createResponseDecoder() {
    return null;
  }
}
