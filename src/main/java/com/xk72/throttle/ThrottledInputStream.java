/*
 * Serves every read and available call from an internal pipe buffer. The constructor builds a
 * latent executor from the throttle, capped at MAX_BUFFER, whose factory makes a ReadChunkTask
 * bound to that buffer. It then hands the pump to BackgroundTasks at once, so the source is wired
 * in before the stream is returned.
 */
package com.xk72.throttle;

import com.xk72.proxy.io.PipeInputStream;
import com.renleto.util.BackgroundTasks;

public final class ThrottledInputStream extends java.io.InputStream
{
  final java.io.InputStream source;
  final LatentExecutor<ReadChunkTask> executor;
  final PipeInputStream buffer = new PipeInputStream(28960);
  volatile boolean closed = false;
  volatile boolean active = true;
	
	private final Runnable pump = new PumpTask(this);
	
	private static final int MAX_BUFFER = 3706880;
	
  public ThrottledInputStream(com.xk72.throttle.Throttle throttle, java.io.InputStream source)
  {
    this.source = source;
    this.executor = new LatentExecutor<>(throttle, () -> new ReadChunkTask(buffer), MAX_BUFFER);
    BackgroundTasks.execute(pump);
  }

  @Override
  public final int read()
  {
    return buffer.read();
  }

  @Override
  public final int read(byte b[])
  {
    return buffer.read(b, 0, b.length);
  }

  @Override
  public final int read(byte b[], int off, int len)
  {
    return buffer.read(b, off, len);
  }

  @Override
  public final int available()
  {
    return buffer.available();
  }

  @Override
  public final void close() throws java.io.IOException
  {
		// The flag is set and waiters woken under the stream's own lock first, so any thread
		// waiting on this monitor sees closed before the executor, buffer and source are shut.
		synchronized(this)
		{
			closed = true;
			notifyAll();
		}
    executor.cancel();
    buffer.close();
    source.close();
  }
  
  @Override
  public final boolean markSupported()
  {
    return false;
  }
	
	public final boolean isActive()
	{
		return active;
	}
}
