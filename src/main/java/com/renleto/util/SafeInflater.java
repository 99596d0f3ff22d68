/*
 * Inflater that reports an OutOfMemoryError raised while inflating as a DataFormatException, so
 * callers treat it like corrupt compressed data.
 */
package com.renleto.util;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class SafeInflater extends Inflater {
  public SafeInflater() {
  }

  /**
   * Private, so the nowrap variant can only be built from inside this class.
   */
  private SafeInflater(final boolean nowrap) {
    super(nowrap);
  }

  /**
   * Both inflate overloads share this conversion; other errors and exceptions pass through
   * unchanged.
   */
  public final int inflate(byte[] bytes, int off, int len) throws DataFormatException {
    try {
      return super.inflate(bytes, off, len);
    }
    catch (OutOfMemoryError oome) {
      throw new DataFormatException("Possibly corrupt ZLIB compressed stream detected (caused out of memory condition while inflating)");
    }
  }

  public final int inflate(byte[] bytes) throws DataFormatException {
    try {
      return super.inflate(bytes);
    }
    catch (OutOfMemoryError oome) {
      throw new DataFormatException("Possibly corrupt ZLIB compressed stream detected (caused out of memory condition while inflating)");
    }
  }
}
