/*
 * Background loop that reads chunks from the throttled stream's source into ReadChunkTasks and
 * submits them, including the final end-of-stream chunk. It stops on close, cancellation or an
 * IOException. An InterruptedIOException is recorded and the loop waits until it is cleared.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.InterruptedIOException;

final class PumpTask implements Runnable {
  private ThrottledInputStream stream;

  PumpTask(ThrottledInputStream stream) {
    this.stream = stream;
  }

  @Override
  public final void run() {
    try {
      while (!stream.closed) {
        ReadChunkTask task = stream.executor.acquire();
        try {
          int count = task.readFrom(stream.source);
          stream.executor.submit(task);
          if (count < 0) {
            break;
          }
        } catch (LatentExecutor.ExecutorCancelledException e) {
          break;
        } catch (InterruptedIOException e) {
          stream.buffer.setWriteError(e);
          stream.buffer.awaitErrorCleared();
        } catch (IOException e) {
          stream.buffer.setWriteError(e);
          break;
        }
      }
    } finally {
      stream.active = false;
    }
  }
}
