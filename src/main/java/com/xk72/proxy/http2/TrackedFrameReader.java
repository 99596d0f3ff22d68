/*
 * Reads frames for the client-side frame handler. The guard is marked in use with true before each
 * read and released in finally, even when the read throws or returns null because no streams
 * remain.
 */
package com.xk72.proxy.http2;

import java.io.IOException;

final class TrackedFrameReader implements FrameSource {
  private Http2ProxyHandler handler;

  TrackedFrameReader(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  @Override
  public final Frame readFrame(Http2ProxyHandler.Http2EndPoint target, byte[] payload) throws IOException {
    try {
      if (handler.frameWriter.markInUse(true) && handler.streamRegistry.size() <= 0) {
        return null;
      }
      return Frame.read(target.getFrameInput(), payload);
    } finally {
      handler.frameWriter.release();
    }
  }
}
