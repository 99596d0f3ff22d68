/*
 * Writes, single bytes, buffers and flushes go straight to the wrapped stream while the executor
 * is idle and the throttle reports no delay. Otherwise each one is recorded in a pooled WriteTask
 * and run in submission order. close waits for the queue to drain, cancels the executor and then
 * closes the stream.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.OutputStream;

/*
  Delays writes according to the throttle by queuing them as WriteTasks on a LatentExecutor.
 */
public final class LatencyOutputStream extends OutputStream {
  /**
   * Passed as the executor's maxBytes. A submit blocks while the queued bytes would exceed it.
   */
  private static final int MAX_QUEUE_BYTES = 3620 * 1024;

  private final OutputStream stream;
  private final LatentExecutor<WriteTask> queue;
  /**
   * Set by flush and cleared by every write, so repeated flushes with nothing written between them
   * are dropped.
   */
  private boolean flushed = false;

  public LatencyOutputStream(Throttle throttle, OutputStream stream) {
    this.stream = stream;
    this.queue = new LatentExecutor<WriteTask>(throttle, () -> new WriteTask(this.stream), MAX_QUEUE_BYTES);
  }

  @Override
  public final void write(int b) throws IOException {
    flushed = false;

    WriteTask task;
    // A null result means nothing is queued, so writing directly cannot overtake earlier data.
    if ((task = queue.tryAcquire()) == null) {
      stream.write(b);
      return;
    }

    task.setByte(b);
    try {
      queue.submit(task);
    } catch (LatentExecutor.ExecutorCancelledException e) {
      // Wraps the cause recorded when an earlier task failed, which is null if the executor was
      // cancelled by close.
      throw new IOException(e.getCause());
    }
  }

  @Override
  public final void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public final void write(byte[] b, int off, int len) throws IOException {
    flushed = false;

    WriteTask task;
    if ((task = queue.tryAcquire()) == null) {
      stream.write(b, off, len);
      return;
    }

    // setBuffer copies the bytes, so the caller may reuse b once write returns.
    task.setBuffer(b, off, len);
    try {
      queue.submit(task);
    } catch (LatentExecutor.ExecutorCancelledException e) {
      throw new IOException(e.getCause());
    }
  }

  @Override
  public final void flush() throws IOException {
    if (flushed) {
      return;
    }
    flushed = true;

    WriteTask task;
    if ((task = queue.tryAcquire()) == null) {
      stream.flush();
      return;
    }

    task.requestFlush();
    try {
      queue.submit(task);
    } catch (LatentExecutor.ExecutorCancelledException e) {
      throw new IOException(e.getCause());
    }
  }

  /**
   * The underlying stream isn't closed until any pending writes are finished.
   */
  @Override
  public final void close() throws IOException {
    try {
      queue.awaitIdle();
    } catch (InterruptedException e) {
      /* keep going */
    }
    queue.cancel();
    stream.close();
  }

  enum Action {
    FLUSH, BYTE, BUFFER
  }
}
