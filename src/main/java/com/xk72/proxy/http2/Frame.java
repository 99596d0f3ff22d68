/*
 * Holds one HTTP/2 frame as its complete wire bytes, the 9-byte header followed by the payload,
 * and moves frames between the proxy's connections. read takes a header from a ConnectionInput,
 * sizes the frame from its 24-bit length, reads the payload and skips frames whose type code is
 * unknown. send and write put a frame's bytes on an endpoint's output while holding a lock on that
 * output. The constructors either build the header bytes from a type, flags and stream id, or
 * parse those values back out of a buffer. The static helpers read and write the big-endian
 * integers and stream ids that both sides use.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.io.MeteredInputStream;
import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a single HTTP 2 frame. This class contains the raw bytes of the
 * entire frame, header included.
 *
 */
public final class Frame
{
   /**
    * Constants map to wire type codes by ordinal, so DATA is 0 and CONTINUATION is 9. Reordering
    * or inserting constants changes the codes written and the range isKnownType accepts.
    */
   public enum Type
   {
      DATA,
      HEADERS,
      PRIORITY,
      RST_STREAM,
      SETTINGS,
      PUSH_PROMISE,
      PING,
      GOAWAY,
      WINDOW_UPDATE,
      CONTINUATION;

      public byte getType()
      {
         return (byte) ordinal();
      }
   }

   private static final Logger logger = Logger.getLogger("com.xk72.proxy.http2.Frame");

   /**
    * Equals the largest value the 24-bit length field can hold.
    */
   private static int MAX_PAYLOAD_LENGTH = 16777215;
   private static int HEADER_LENGTH = 9; // 24 bits for length, 8 for type, 8 for flags, 32 for stream id
   /**
    * END_STREAM and ACK share bit 0x01, so which one a set bit means depends on the frame type.
    */
   private static byte FLAG_END_STREAM = 0x01;
   private static byte FLAG_ACK = 0x01;
   private static byte FLAG_END_HEADERS = 0x04;
   private static byte FLAG_PADDED = 0x08;
   private static byte FLAG_PRIORITY = 0x20;

   /**
    * Sends the frame like send, for callers that do not handle the IOException: it is thrown on
    * undeclared.
    */
   @SneakyThrows
   public static void write(final Http2ProxyHandler.Http2EndPoint endPoint, final Frame frame)
   {
      send(endPoint, frame);
   }

   /**
    * The lock on the frame output keeps a whole frame's bytes together when several threads send
    * on one endpoint, and the frame is flushed before the lock is released. Once the endpoint has
    * a recorded peer stream id (getLastPeerStreamId() not negative), a write failure is dropped
    * and the caller sees no exception.
    */
   public static void send(final Http2ProxyHandler.Http2EndPoint endPoint, final Frame frame) throws IOException
   {
      final HttpRequestWriter fo = endPoint.getFrameOutput();
      synchronized (fo)
      {
         if (logger.isLoggable(Level.FINE))
         {
            String m = "Sending " + endPoint + " frame: " + frame.type + " " + frame.streamId;
            if (frame.type == Type.GOAWAY)
            {
               // For GOAWAY the payload starts at offset 9 with the last stream id, and the error
               // code follows at offset 13.
               m += " lastStreamId: " + Frame.readStreamId(frame.bytes, 9);
               m += " error code 0x" + Integer.toHexString(Frame.readInt(frame.bytes, 13));
            }
            if (frame.type == Type.DATA)
            {
               m += " size: " + frame.getPayloadLength();
            }
            if (frame.type == Type.DATA || frame.type == Type.HEADERS)
            {
               if (frame.hasFlag(FLAG_END_STREAM))
               {
                  m += " END";
               }
            }
            logger.log(Level.FINE, m);
         }
         try
         {
            fo.write(frame.bytes);
            fo.flush();
         }
         catch (final IOException e)
         {
            // only rethrow while no peer stream id has been recorded
            if (endPoint.getLastPeerStreamId() < 0)
            {
               throw e;
            }
         }
      }
   }

   /**
    * The caller's buffer holds only the 9 header bytes; each frame gets a new array sized payload
    * plus header. Example: length bytes 00 01 00 give (0<<16)+(1<<8)+0 = 256, so a 265-byte array
    * is allocated and 256 payload bytes are read after the copied header.
    */
   public static Frame read(final ConnectionInput input, final byte[] buffer) throws IOException
   {
      final MeteredInputStream stream = MeteredInputStream.find(input);
      byte[] data;
      do
      {
         // Counters are reset at the start of every pass, so when unknown frames are skipped the
         // timestamp belongs to the frame finally returned.
         if (stream != null)
         {
            stream.resetByteCount();
            stream.resetFirstActivity(); // establish note of when the first activity occurred
         }
         // SocketException is caught before IOException because it is a subclass. Both it and a
         // "Stream closed" message surface as EOFException, so callers treat them as end of input.
         // Only the header read is translated this way; failures while reading the payload
         // propagate unchanged.
         try
         {
            input.readFully(buffer, 0, HEADER_LENGTH);
         }
         catch (final SocketException e)
         {
            throw new EOFException();
         }
         catch (final IOException e)
         {
            if ("Stream closed".equals(e.getMessage()))
            {
               throw new EOFException();
            }
            throw e;
         }

         final int payloadLength = ((buffer[0] & 0xFF) << 16) + ((buffer[1] & 0xFF) << 8) + (buffer[2] & 0xFF);
         data = new byte[payloadLength + HEADER_LENGTH];
         System.arraycopy(buffer, 0, data, 0, HEADER_LENGTH);
         input.readFully(data, HEADER_LENGTH, payloadLength);
         // frames of an unknown type are read and discarded
      }
      while (!isKnownType(data[3]));

      // Falls back to the current time when there is no metered stream or it recorded no activity
      // (a negative value).
      final long timestamp;
      if (stream != null && stream.getFirstActivity() >= 0)
      {
         timestamp = stream.getFirstActivity();
      }
      else
      {
         timestamp = System.currentTimeMillis();
      }
      return new Frame(data, timestamp);
   }

   /**
    * The byte is signed, so codes 0x80 to 0xFF are negative and count as unknown, as do 10 to 127.
    */
   private static boolean isKnownType(final byte type)
   {
      return type >= 0 && type < Type.values().length;
   }

   /**
    * Big-endian signed 32-bit read. The top byte needs no mask because shifting by 24 discards its
    * sign-extended bits.
    */
   public static int readInt(final byte[] bytes, final int offset)
   {
      return (bytes[offset] << 24) + ((bytes[offset + 1] & 0xFF) << 16)
             + ((bytes[offset + 2] & 0xFF) << 8) + (bytes[offset + 3] & 0xFF);
   }

   /**
    * Clears the reserved top bit, so bytes 80 00 00 05 give stream id 5 and the result is never
    * negative.
    */
   public static int readStreamId(final byte[] bytes, final int offset)
   {
      return ((bytes[offset] & 0x7F) << 24) + ((bytes[offset + 1] & 0xFF) << 16)
             + ((bytes[offset + 2] & 0xFF) << 8) + (bytes[offset + 3] & 0xFF);
   }

   /**
    * Big-endian: 0x1234 is stored as 0x12 then 0x34.
    */
   public static void writeShort(final byte[] bytes, final int offset, final short value)
   {
      bytes[offset] = (byte) (value >>> 8);
      bytes[offset + 1] = (byte) value;
   }

   public static void writeInt(final byte[] bytes, final int offset, final int value)
   {
      bytes[offset] = (byte) (value >> 24);
      bytes[offset + 1] = (byte) (value >>> 16);
      bytes[offset + 2] = (byte) (value >>> 8);
      bytes[offset + 3] = (byte) value;
   }

   /**
    * Negative ids are rejected, and the & 0x7F keeps the reserved bit clear in the written bytes.
    */
   public static void writeStreamId(final byte[] bytes, final int offset, final int streamId)
   {
      if (streamId < 0)
      {
         throw new IllegalArgumentException("Can't have a negative stream id.");
      }
      bytes[offset] = (byte) (streamId >>> 24 & 0x7F);
      bytes[offset + 1] = (byte) (streamId >>> 16);
      bytes[offset + 2] = (byte) (streamId >>> 8);
      bytes[offset + 3] = (byte) streamId;
   }

   /**
    * Builds the 9-byte header from the arguments and copies len payload bytes from buffer at off.
    * Only the low 24 bits of len are written as the length. The timestamp is -1 here and from the
    * public byte-array constructor; only read supplies a real one.
    */
   public Frame(final Type type, final byte flags, final int streamId, final byte[] buffer, final int off,
                final int len)
   {
      this.timestamp = -1L;
      this.type = type;
      this.flags = flags;
      this.streamId = streamId;
      bytes = new byte[len + HEADER_LENGTH];
      bytes[0] = (byte) (len >>> 16);
      bytes[1] = (byte) (len >>> 8);
      bytes[2] = (byte) len;
      bytes[3] = type.getType();
      bytes[4] = flags;
      Frame.writeStreamId(bytes, 5, streamId);
      System.arraycopy(buffer, off, bytes, 9, len);
   }

   /**
    * Keeps a reference to the given array rather than copying it, so later changes to the array
    * show through getBytes.
    */
   public Frame(final byte[] buffer)
   {
      this(buffer, -1L);
   }

   private Frame(final byte[] buffer, final long timestamp)
   {
      this.timestamp = timestamp;
      // The ordinal lookup throws for an unknown or negative type byte; read only gets here after
      // isKnownType has passed.
      type = Type.values()[buffer[3]];
      flags = buffer[4];
      streamId = readStreamId(buffer, 5);
      bytes = buffer;
   }

   public final long getTimestamp()
   {
      return timestamp;
   }

   public final Type getType()
   {
      return type;
   }

   private byte getFlags()
   {
      return flags;
   }

   /**
    * True only when every bit of flag is set, so passing combined bits such as 0x05 requires both.
    */
   public final boolean hasFlag(final byte flag)
   {
      return (flags & flag) == flag;
   }

   public final int getStreamId()
   {
      return streamId;
   }

   public final byte[] getBytes()
   {
      return bytes;
   }

   /**
    * Counts everything after the header, including padding in padded frames.
    */
   public final int getPayloadLength()
   {
      return bytes.length - HEADER_LENGTH;
   }

   /**
    * Produces two uppercase hex digits per byte, high nibble first. Byte 0xFF (-1) becomes "FF"
    * because the mask drops the sign-extended bits.
    */
   private static char[] toHex(final Frame frame)
   {
      final byte[] bytes = frame.bytes;
      final char[] hex = new char[bytes.length << 1];
      int index = 0;
      for (final byte item : bytes)
      {
         hex[index++] = HEX_DIGITS[(item >> 4) & 0xf];
         hex[index++] = HEX_DIGITS[item & 0xf];
      }
      return hex;
   }

   private static final char[] HEX_DIGITS =
      {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

   private final Type type;
   private final byte flags;
   private final int streamId;
   private final byte[] bytes;
   private final long timestamp;
}
