/*
 * Reads the next frame from an end point's input for the server-side frame handler. It returns
 * null instead when markInUse(false) reports true while the stream registry holds no streams.
 */
package com.xk72.proxy.http2;

import java.io.IOException;

final class FrameReader implements FrameSource {
  private Http2ProxyHandler handler;

  FrameReader(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  @Override
  public final Frame readFrame(Http2ProxyHandler.Http2EndPoint target, byte[] payload) throws IOException {
    if (handler.frameWriter.markInUse(false) && handler.streamRegistry.size() <= 0) {
      return null;
    }
    return Frame.read(target.getFrameInput(), payload);
  }
}
