/*
 * Each piece of output is first reserved with the BandwidthThrottle, then written, then paced
 * using its start time.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.OutputStream;

public final class ThrottledOutputStream extends OutputStream {
  private final OutputStream out;
  private final BandwidthThrottle limiter;

  public ThrottledOutputStream(OutputStream out, BandwidthThrottle limiter) {
    this.out = out;
    this.limiter = limiter;
  }

  @Override
  public final void write(int ch) throws IOException {
    limiter.reserve(1);
    long start0 = System.currentTimeMillis();
    out.write(ch);
    limiter.pace(1, start0);
  }

  @Override
  public final void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public final void write(byte[] b, int off, int len) throws IOException {
    int byteCount = limiter.reserve(len);
    long start0 = System.currentTimeMillis();
    out.write(b, off, byteCount);
    limiter.pace(byteCount, start0);
    len -= byteCount;

    // The write is split into as many pieces as reserve grants. For example, len 10 with grants 4,
    // 4 and 2 writes at off, off+4 and off+8. Each grant must be positive for the loop to advance.
    while (len > 0) {
      off += byteCount;
      byteCount = limiter.reserve(len);
      long start1 = System.currentTimeMillis();
      out.write(b, off, byteCount);
      limiter.pace(byteCount, start1);
      len -= byteCount;
    }
  }

  @Override
  public final void close() throws IOException {
    out.close();
  }

  @Override
  public final void flush() throws IOException {
    out.flush();
  }
}
