/*
 * Writes a server push as a PUSH_PROMISE header block. The block travels on the originating
 * stream's id through the remote end point, prefixed with the 4-byte promised stream id. Body
 * writes throw.
 */
package com.xk72.proxy.http2;

public final class PushPromiseStream extends Http2OutputStream {
  private final int originatingStreamId;
  private final Http2InputStream flowWindow;
  private final Http2ProxyHandler.Http2EndPoint remoteEndPoint;

  public PushPromiseStream(StreamIdSet outputBuffer,
                           int promisedStreamId,
                           int originatingStreamId,
                           Http2InputStream clientFlowWindow,
                           Http2ProxyHandler.Http2EndPoint localEndPoint,
                           Http2InputStream flowWindow,
                           Http2ProxyHandler.Http2EndPoint remoteEndPoint) {
    super(outputBuffer, promisedStreamId, clientFlowWindow, localEndPoint);
    this.originatingStreamId = originatingStreamId;
    this.flowWindow = flowWindow;
    this.remoteEndPoint = remoteEndPoint;
  }

  @Override
  protected final boolean allowEndStream() {
    // End of stream is refused only while the paired input stream reports its output drained and
    // its reset code is zero or less.
    return !(flowWindow.isOutputDrained() &&
        flowWindow.getResetCode() <= 0);
  }

  @Override
  protected final Frame.Type getFirstFrameType() {
    return Frame.Type.PUSH_PROMISE;
  }

  @Override
  protected final int frameStreamId() {
    return this.originatingStreamId;
  }

  @Override
  protected final Http2ProxyHandler.Http2EndPoint endPointForWrite() {
    return this.remoteEndPoint;
  }

  @Override
  protected final byte[] transformHeaderBlock(byte[] headers) {
    // A 10-byte header block becomes 14 bytes, with getStreamId(), the promised id, in bytes 0 to
    // 3.
    byte[] payloadPlusPromisedStreamId = new byte[headers.length + 4];
    Frame.writeInt(payloadPlusPromisedStreamId, 0, getStreamId());
    System.arraycopy(headers, 0, payloadPlusPromisedStreamId, 4, headers.length);
    return payloadPlusPromisedStreamId;
  }

  @Override
  public final void write(byte[] b, int off, int len) {
    throw new IllegalStateException("Push promise requests can't have bodies");
  }
}
