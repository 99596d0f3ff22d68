/*
 * A reusable record of one output operation, which is a flush, a single byte or a buffer slice. It
 * is replayed on the stream when LatentExecutor runs it, and an IOException becomes a
 * FatalException that cancels the executor.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.OutputStream;

final class WriteTask extends LinkedTask<WriteTask> implements ResizableTask {
  private final OutputStream stream;

  private LatencyOutputStream.Action action;
  private int value;
  private byte[] buffer;

  public WriteTask(OutputStream stream) {
    this.stream = stream;
  }

  @Override
  public final int size() {
    // Reports the buffer's capacity rather than the bytes to write, so a task that once held a
    // large buffer is charged that size until resetPayload drops it.
    return buffer == null ? 1 : buffer.length;
  }

  @Override
  public final void resetPayload() {
    buffer = null;
  }

  @Override
  public final void execute() throws LatentExecutor.FatalException {
    try {
      switch (action) {
        case FLUSH: stream.flush(); break;
        case BYTE: stream.write(value); break;
        case BUFFER: stream.write(buffer, 0, value); break;
      }
    } catch (IOException e) {
      throw new LatentExecutor.FatalException(e);
    }
  }

  public final void requestFlush() {
    this.action = LatencyOutputStream.Action.FLUSH;
  }

  public final void setByte(int value) {
    this.action = LatencyOutputStream.Action.BYTE;
    this.value = value;
  }

  public final void setBuffer(byte[] b, int off, int len) {
    action = LatencyOutputStream.Action.BUFFER;
    value = len;
    // The buffer only grows. A smaller write reuses the existing array, and value records the
    // length actually used.
    if (buffer == null || buffer.length < len) {
      buffer = new byte[len];
    }
    System.arraycopy(b, off, buffer, 0, len);
  }
}
