package com.xk72.charles.lib;

import com.renleto.util.SafeInflater;
import com.xk72.proxy.io.LzwInputStream;
import com.xk72.charles.repeat.FileCopier;
import com.xk72.io.LenientGzipInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.InflaterInputStream;

import org.brotli.dec.BrotliInputStream;

public final class ContentEncodings {
  private static String GZIP = "gzip";
  private static String COMPRESS = "compress";
  private static String DEFLATE = "deflate";
  private static String BROTLI = "br";

  /**
   * Normalizes encoding names such as x-gzip and x-deflate by removing the "x-".
   */
  public static String normalizeEncoding(final String encoding) {
    // Matching ignores case, and the result is lowercase. Unrecognised names and null are returned
    // unchanged.
    if (encoding != null) {
      if (encoding.equalsIgnoreCase(GZIP) || encoding.equalsIgnoreCase("x-gzip")) {
        return GZIP;
      } else if (encoding.equalsIgnoreCase(COMPRESS) || encoding.equalsIgnoreCase("x-compress")) {
        return COMPRESS;
      } else if (encoding.equalsIgnoreCase(DEFLATE) || encoding.equalsIgnoreCase("x-deflate")) {
        return DEFLATE;
      } else if (encoding.equalsIgnoreCase(BROTLI)) {
        return BROTLI;
      }
    }
    return encoding;
  }

  public static byte[] decodeBytes(byte[] bytes, String encoding) throws IOException {
    InputStream in;
    try {
      in = wrapDecoder(new ByteArrayInputStream(bytes), encoding);
    } catch (IOException e) {
      // Not compressed
      return bytes;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      FileCopier.copyStreamOrThrow(in, out, 8192);
    } catch (IOException e) {

      // We totally failed to decompress the response
      if (out.toByteArray().length == 0) {
        return bytes;
      }
      // We managed to decompress it partially
    }
    out.flush();
    return out.toByteArray();
  }

  public static InputStream wrapDecoder(final InputStream originalStream, final String encoding) throws IOException {
    // Comparisons are exact and case-sensitive, so pass names through normalizeEncoding first. A
    // null encoding throws.
    if (encoding.equals(GZIP)) {
      return new LenientGzipInputStream(originalStream);
    } else if (encoding.equals(COMPRESS)) {
      return new LzwInputStream(originalStream);
    } else if (encoding.equals(DEFLATE)) {
      // DEFLATE data may come with a ZLIB header or as raw DEFLATE data. Detect which.

      final PushbackInputStream pis = new PushbackInputStream(originalStream, 4);
      byte[] b = new byte[2];

      final int bytesRead = FileCopier.readFully(pis, b);
      if (bytesRead == 2) {
        final int magic = ((b[0] & 0xff) << 8) + (b[1] & 0xff);

        // A zlib header read as a big-endian 16-bit number is a multiple of 31. For example, 0x78
        // 0x9C is 30876, which is 31 × 996.
        if (magic % 31 == 0) // ZLIB header
          pis.unread(b);
        else {
          pis.unread(b);
          b[0] = 0x78;
          b[1] = 0x01;
          // The original two bytes are pushed back first and the fake header last, so the header
          // is read ahead of them. 0x7801 is 30721, which is 31 × 991. Four bytes of pushback
          // capacity covers both pairs.
          pis.unread(b); // Fake a ZLIB header in front of the raw DEFLATE data
        }

        return new InflaterInputStream(pis, new SafeInflater()); // Use ZLIB
      } else {
        // A body shorter than two bytes cannot be classified and is reported as end of stream.
        throw new EOFException("No header bytes for DEFLATE stream");
      }
    } else if (encoding.equals(BROTLI)) {
      return new BrotliInputStream(originalStream);
    }

    // No encoding detected, just return given stream
    return originalStream;
  }

}
