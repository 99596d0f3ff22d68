/*
 * Inflates compressed WebSocket message payloads and clears the 0x40 header bit, so the frame then
 * reads as uncompressed. The raw-deflate Inflater and the output buffer persist across calls, so
 * back-references can span messages unless noContextTakeover resets the dictionary after each
 * message.
 */
package com.xk72.proxy.websocket.compression;

import com.xk72.proxy.websocket.FrameCompressor;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class DeflateDecoder implements FrameCompressor {
  /**
   * An output buffer that grew past 8 KiB is replaced instead of reset, so one large message does
   * not keep holding its memory.
   */
  private static final int MAX_RETAINED_SIZE = 8 * 1024;
  private static byte[] TAIL_BYTES = { 0x00, 0x00, (byte)0xFF, (byte)0xFF };

  private final boolean noContextTakeover;

  /**
   * true selects raw deflate, with no zlib header or checksum.
   */
  private final Inflater inflater = new Inflater(true);
  private final byte[] inputBuffer = new byte[1024];
  private ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(1024);

  public DeflateDecoder(boolean noContextTakeover) {
    this.noContextTakeover = noContextTakeover;
  }

  @Override public final int header(int flags) {
    return flags & ~0x40;  // unset(rsv1)
  }

  /**
   * Payloads without the compressed (RSV1) bit are returned untouched; only a compressed one is inflated.
   */
  @Override public final byte[] transform(boolean compressed, byte[] data) {
    if (compressed) {
      try {
        inflater.setInput(data);

        boolean inputConsumed = false;
        int byteCount;
        // A nonzero result is copied out. At the first zero result with the input drained,
        // TAIL_BYTES is fed once. The loop stops at the next zero result, or as soon as the
        // inflater is not asking for input.
        while ((byteCount = inflater.inflate(inputBuffer)) >= 0) {
          if (byteCount != 0) {
            outputBuffer.write(inputBuffer, 0, byteCount);
          } else if (inputConsumed || !inflater.needsInput()) {
            break;
          } else {
            inflater.setInput(TAIL_BYTES);
            inputConsumed = true;
          }
        }

        if (noContextTakeover) {
          inflater.reset();
        }

        return outputBuffer.toByteArray();

      } catch (DataFormatException e) {
        throw new IllegalStateException(e);
      } finally {
        if (outputBuffer.size() > MAX_RETAINED_SIZE) {
          outputBuffer = new ByteArrayOutputStream();
        } else {
          outputBuffer.reset();
        }
      }
    } else {
      return data;
    }
  }
}
