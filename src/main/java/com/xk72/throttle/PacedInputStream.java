/*
 * Every read first takes at least one byte from the wrapped stream, then charges it to the
 * throttle with pace, using the time taken before the read, and with reserve. A multi-byte read
 * asks reserve how many bytes may be taken, reads at most that many more only when available()
 * reports data, and paces them too. mark, reset, skip, available and close pass straight through
 * unpaced.
 */
package com.xk72.throttle;

import com.xk72.proxy.io.Wrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Limits the read rate of a stream using a BandwidthThrottle.
 * When reading only the 'reserved' number of bytes are read.
 */
public final class PacedInputStream extends InputStream implements Wrapper {
  private final InputStream stream;
  private final BandwidthThrottle limiter;

  public PacedInputStream(InputStream stream, BandwidthThrottle limiter) {
    this.stream = stream;
    this.limiter = limiter;
  }

  /** {@inheritDoc} */
  @Override
  public final InputStream getWrappedStream() {
    return stream;
  }

  @Override
  public final int read() throws IOException {
    long start = System.currentTimeMillis();

    int ch;
    if ((ch = stream.read()) == -1) {
      return ch;
    }

    limiter.pace(1, start);
    limiter.reserve(1);
    return ch;
  }

  @Override
  public final int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException {
    // A zero length returns 0 without touching the stream. A single byte goes through read(), so
    // it is paced the same way.
    if (len < 0) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return len;
    } else if (len == 1) {
      int ch;
      if ((ch = read()) < 0) return ch;
      b[off] = (byte)ch;
      return 1;
    }

    long start0 = System.currentTimeMillis();
    int ch;
    if ((ch = stream.read()) < 0) return ch;

    limiter.pace(1, start0);
    b[off] = (byte)ch;

    // reserve returns how many of len bytes are granted. If all are granted, one is deducted for
    // the byte already stored, so the buffer is not overrun. For example, len 10 granted 10 reads
    // 9 more at off+1, and a grant of 4 reads up to 4.
    int byteCount = limiter.reserve(len);
    if (byteCount == len) {
      byteCount -= 1;
    }

    /* If no data is available we don't want to block, so try to exit right here */
    if (stream.available() == 0) {
      return 1;
    }

    long start1 = System.currentTimeMillis();
    // A grant of 0 skips the read, and only the first byte is returned.
    byteCount = (byteCount == 0) ? 0 : stream.read(b, off + 1, byteCount);

    // If the stream ends after the first byte, that byte is still returned.
    if (byteCount < 0) {
      return 1;
    }

    limiter.pace(byteCount, start1);
    return byteCount + 1;
  }

  @Override
  public final boolean markSupported() {
    return stream.markSupported();
  }

  @Override
  public final void mark(int readlimit) {
    stream.mark(readlimit);
  }

  @Override
  public final int available() throws IOException {
    return stream.available();
  }

  @Override
  public final void close() throws IOException {
    stream.close();
  }

  @Override
  public final void reset() throws IOException {
    stream.reset();
  }

  @Override
  public final long skip(long n) throws IOException {
    return stream.skip(n);
  }
}
