/*
 * Carries one chunk from an input stream to a PipeInputStream when it runs: a positive count is
 * written, a negative count closes the write side, and zero does nothing. Its size is always the
 * full buffer length and resetPayload keeps the buffer, so pooling charges 28960 bytes.
 */
package com.xk72.throttle;

import com.xk72.proxy.io.PipeInputStream;

import java.io.IOException;
import java.io.InputStream;

final class ReadChunkTask extends LinkedTask<ReadChunkTask> implements ResizableTask {
  private final PipeInputStream source;
  private final byte[] chunk;
  private int count2 = 0;

  public ReadChunkTask(PipeInputStream source) {
    this.source = source;
    this.chunk = new byte[28960];
  }

  @Override
  public final int size() {
    return 28960;
  }

  @Override
  public final void resetPayload() {
    /* no-op */
  }

  public final int readFrom(InputStream stream) throws IOException {
    this.count2 = stream.read(chunk);
    return count2;
  }

  @Override
  public final void execute() throws LatentExecutor.FatalException {
    if (count2 < 0) {
      source.closeWrite();
    } else if (count2 > 0) {
      try {
        source.write(chunk, 0, count2);
      } catch (IOException e) {
        throw new LatentExecutor.FatalException(e);
      }
    }
  }
}
