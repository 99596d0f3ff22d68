/*
 * Copies every write, flush and close to two output streams, always the first stream before the
 * second.
 */
package com.xk72.charles.lib;

import java.io.IOException;
import java.io.OutputStream;

public final class TeeOutputStream extends OutputStream {
  private final OutputStream firstStream;
  private final OutputStream secondStream;

  public TeeOutputStream(OutputStream a, OutputStream b) {
    firstStream = a;
    secondStream = b;
  }

  /**
   * If the first stream throws, the call stops before the second stream is reached, so the two
   * streams can end up with different content or state.
   */
  @Override
  public final void write(byte[] b) throws IOException {
    firstStream.write(b);
    secondStream.write(b);
  }

  @Override
  public final void write(byte[] b, int off, int len) throws IOException {
    firstStream.write(b, off, len);
    secondStream.write(b, off, len);
  }

  @Override
  public final void write(int b) throws IOException {
    firstStream.write(b);
    secondStream.write(b);
  }

  @Override
  public final void flush() throws IOException {
    firstStream.flush();
    secondStream.flush();
  }

  @Override
  public final void close() throws IOException {
    firstStream.close();
    secondStream.close();
  }
}
