/*
 * Writes one HTTP/2 stream's outgoing message as frames on an endpoint's shared frame output.
 * writeFields turns HTTP/1-style fields into HTTP/2 pseudo-headers, encodes them with the
 * endpoint's header encoder, and sends them as HEADERS plus CONTINUATION frames. Body bytes passed
 * to write are buffered and sent as DATA frames only as far as endPoint.allocateWindow grants. A
 * State value moves from WAITING_HEADER through HEADER_SENT and BODY_SENT to COMPLETE, and close
 * uses it to choose between an empty END_STREAM DATA frame, a RST_STREAM or nothing. The stream id
 * is added to a shared StreamIdSet on construction, and writeFields waits on that set before it
 * sends headers.
 */
package com.xk72.proxy.http2;

import com.xk72.charles.lib.UrlUtil;
import com.app.proxy.Fields;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpRequestLine;
import com.xk72.proxy.http.HttpStatusLine;
import com.xk72.proxy.http2.Frame.Type;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.io.IndexedFields;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URL;

/**
 * The protected hooks return plain defaults here. Only the header path in writeFields goes through
 * frameStreamId and endPointForWrite; body and close frames always use streamId and endPoint
 * directly.
 */
public class Http2OutputStream extends HttpRequestWriter {
   private final Http2InputStream inputStream;
   private final Http2ProxyHandler.Http2EndPoint endPoint;
   private final StreamIdSet streamIds;
   private final int streamId;
   private volatile State state;
   /**
    * Set to the current time in milliseconds after each frame this stream sends, and zero until
    * then. It is volatile so getLastTimestamp can read it from other threads.
    */
   private volatile long lastTimestamp;
   /**
    * Body bytes not yet sent, held from index 0 up to bufferLength.
    */
   private byte[] buffer;
   private int bufferLength;
   /**
    * Grows by every byte count sendData sends and shrinks through releaseWindow. Guarded by this
    * object's lock.
    */
   private int window;
   public Http2OutputStream(StreamIdSet streamIdSet, int i, Http2InputStream http2InputStream, Http2ProxyHandler.Http2EndPoint endPoint) {
      super(endPoint.getFrameOutput());
      this.state = State.WAITING_HEADER;
      this.lastTimestamp = 0L;
      this.buffer = new byte[1024];
      this.bufferLength = 0;
      this.window = 0;
      this.streamIds = streamIdSet;
      this.streamId = i;
      this.endPoint = endPoint;
      this.inputStream = http2InputStream;
      // The id stays in the set until headers go out, the stream completes or close runs, so
      // writeFields on higher ids can wait on it.
      if (this.streamIds != null) {
         this.streamIds.add(this.streamId);
      }

   }

   public final long getLastTimestamp() {
      return this.lastTimestamp;
   }

   public final int getStreamId() {
      return this.streamId;
   }

   public final Http2ProxyHandler.Http2EndPoint getEndPoint() {
      return this.endPoint;
   }

   public final void finish() {
      this.markComplete();
   }

   @Override
   public void close() throws IOException {
      IOException ioException1 = null;
      try {
         this.flushBuffer();
      } catch (IOException e) {
         ioException1 = e;
      }

      try {
         State state;
         // The body flush above may itself have completed the stream, in which case no closing
         // frame is sent.
         if ((state = this.state) != State.COMPLETE) {
            if (this.allowEndStream()) {
               int n;
               Frame frame;
               // Reset when the input side reports a positive reset code, when headers went out
               // but the body was never marked finished, or when a client-side stream never sent
               // headers.
               if ((n = this.inputStream.getResetCode()) > 0 || state == State.HEADER_SENT || state == State.WAITING_HEADER && this.endPoint.getEndPointType() == Http2ProxyHandler.Http2EndPoint.EndPointType.CLIENT) {
                  // A negative code is replaced by 2, while a code of 0 is sent as is.
                  if (n < 0) {
                     n = 2;
                  }

                  byte[] array2;
                  Frame.writeInt(array2 = new byte[4], 0, n);
                  frame = new Frame(Type.RST_STREAM, (byte)0, this.streamId, array2, 0, 4);
               } else {
                  // BODY_SENT means the body is finished, so an empty DATA frame with flag 1
                  // (END_STREAM) ends the stream cleanly.
                  if (state == State.BODY_SENT) {
                     frame = new Frame(Type.DATA, (byte)1, this.streamId, new byte[0], 0, 0);
                  } else {
                     frame = null;
                  }
               }

               if (frame != null) {
                  try {
                     Frame.send(this.endPoint, frame);
                     this.lastTimestamp = System.currentTimeMillis();
                  } catch (SocketException ignored) {
                  } catch (IOException sendError) {
                     // A SocketException is swallowed. Other send errors are thrown only if the
                     // flush did not fail, so the flush error below is the one reported.
                     if (ioException1 == null) {
                        throw sendError;
                     }
                  }
               }
            }

            this.markComplete();
         }
      } finally {
         // This runs even when sending throws, so a failed close still releases the id for waiting
         // streams.
         if (this.streamIds != null) {
            this.streamIds.remove(this.streamId);
         }

      }

      if (ioException1 != null) {
         throw ioException1;
      }
   }

   protected boolean allowEndStream() {
      return true;
   }

   @Override
   public final void writeString(String s) throws IOException {
      // Only byte arrays and fields can be written.
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(int b) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public IndexedFields writeFields(Fields fields, boolean b2) throws IOException {
      // Headers wait until the endpoint's settings are acknowledged and until no lower stream id
      // is still registered. This keeps header blocks going out in increasing stream id order.
      Http2ProxyHandler.Http2EndPoint http2EndPoint = this.endPointForWrite();
      try {
         http2EndPoint.awaitSettingsAck();
         if (this.streamIds != null) {
            this.streamIds.awaitNoIdBelow(this.streamId);
         }
      } catch (InterruptedException e) {
         throw new InterruptedIOException();
      }

      // Any buffered body bytes go out before the new header block.
      this.flushBuffer();
      fields = this.toHttp2Fields(fields);
      HeaderBlockEncoder encoder;
      // Holding the encoder's lock while encoding and sending keeps each header block's frames
      // together and in encoder order.
      synchronized (encoder = http2EndPoint.getHeaderEncoder()) {
         byte[] array = this.transformHeaderBlock(encoder.encodeHeaders(fields));
         boolean b = false;
         int i = 0;

         // For example, a 40000-byte block with a max frame size of 16384 goes out as HEADERS
         // 16384 (flags 0), CONTINUATION 16384 (flags 0) and CONTINUATION 7232 (flags 4).
         while (i < array.length) {
            int n = array.length - i;
            Type type = null;
            int n2;
            // the last frame of the header block carries END_HEADERS (0x4)
            if (http2EndPoint.getMaxFrameSize() < n) {
               n = http2EndPoint.getMaxFrameSize();
               n2 = 0;
            } else {
               n2 = 4;
            }

            if (i == 0) {
               type = this.getFirstFrameType();
            } else {
               type = Type.CONTINUATION;
            }

            // END_STREAM (0x1) when there is no body to follow
            if (!b2 && type == this.getFirstFrameType() && this.inputStream.isInputDrained()) {
               ++n2;
               b = true;
            }

            Frame.send(http2EndPoint, new Frame(type, (byte)n2, this.frameStreamId(), array, i, n));
            i += n;
         }

         // With headers sent, the id no longer holds back higher streams.
         if (this.streamIds != null) {
            this.streamIds.remove(this.streamId);
         }

         this.lastTimestamp = System.currentTimeMillis();
         this.state = State.HEADER_SENT;
         if (b) {
            this.markComplete();
         }

         // Returns the converted fields together with the encoded block size.
         return new IndexedFields(fields, array.length);
      }
   }

   private Fields toHttp2Fields(Fields fields) throws IOException {
      if (!(fields instanceof Http2Fields)) {
         String str;
         try {
            Http2Fields http2Fields = new Http2Fields();
            // A status line becomes :status, and a request line becomes :method plus :scheme,
            // :authority and :path.
            if ((str = ((HttpFields)fields).getFirstLine()) != null) {
               if (str.startsWith("HTTP")) {
                  int statusCode;
                  if ((statusCode = new HttpStatusLine(str).getStatusCode()) < 0) {
                     // A negative status code from the parsed line is rejected.
                     throw new IllegalStateException();
                  }

                  http2Fields.setField(":status", String.valueOf(statusCode));
               } else {
                  HttpRequestLine httpRequestLine = new HttpRequestLine(str);
                  http2Fields.setField(":method", httpRequestLine.getMethod());
                  String str2;
                  // An asterisk or an origin-form path assumes https; only the origin form takes
                  // :authority from the Host field.
                  if ((str2 = httpRequestLine.getUri()).equals("*")) {
                     http2Fields.setField(":scheme", "https");
                     http2Fields.setField(":path", "*");
                  } else if (str2.startsWith("/")) {
                     http2Fields.setField(":scheme", "https");
                     if ((str = fields.getField("Host")) != null) {
                        http2Fields.setField(":authority", str);
                     }

                     http2Fields.setField(":path", str2);
                  } else {
                     // An absolute URI supplies scheme and authority, and its file part, query
                     // included, becomes :path.
                     URL url = UrlUtil.parseUrl(str2);
                     http2Fields.setField(":scheme", url.getProtocol());
                     http2Fields.setField(":authority", url.getAuthority());
                     http2Fields.setField(":path", url.getFile());
                  }
               }
            }

            int n = fields.getFieldCount();

            // Names are lowercased. Host is dropped because :authority replaces it, and Cookie is
            // skipped here because setCookies carries cookies separately.
            for(int i = 0; i < n; ++i) {
               String lowerCase = fields.getFieldName(i).toLowerCase();
               str = fields.getFieldValue(i);
               if (!"Host".equalsIgnoreCase(lowerCase)) {
                  if (!"Cookie".equalsIgnoreCase(lowerCase)) {
                     http2Fields.addField(lowerCase, str);
                  }
               }
            }

            http2Fields.setCookies(fields.getCookies());
            fields = http2Fields;
         } catch (ProxyException proxyException) {
            throw new IOException(proxyException);
         }
      }

      // connection-specific headers are not allowed in HTTP/2
      int n2 = fields.getFieldCount();

      // This also applies to fields that were already Http2Fields. After a removal the index and
      // count step back, so the field shifted into slot i is checked too.
      for (int i = 0; i < n2; ++i) {
         String s = fields.getFieldName(i).toLowerCase();
         if (isConnectionHeader(s)) {
            fields.removeField(i);
            --i;
            --n2;
         }
      }

      return fields;
   }

   private static boolean isConnectionHeader(String s) {
      return s.equals("connection") || s.equals("keep-alive") || s.equals("proxy-connection") || s.equals("transfer-encoding") || s.equals("upgrade");
   }

   protected Type getFirstFrameType() {
      return Type.HEADERS;
   }

   protected int frameStreamId() {
      return this.streamId;
   }

   protected Http2ProxyHandler.Http2EndPoint endPointForWrite() {
      return this.endPoint;
   }

   protected byte[] transformHeaderBlock(byte[] array) {
      return array;
   }

   @Override
   public void write(byte[] b) throws IOException {
      this.write(b, 0, b.length);
   }

   public final synchronized void releaseWindow(int n) {
      // With window 100, releasing 30 leaves 70. Releasing -5 would give 105, more than before, so
      // it throws.
      if ((n = this.window - n) > this.window) {
         throw new IllegalStateException();
      } else {
         this.window = n;
      }
   }

   private synchronized void addWindow(int n) {
      this.window += n;
   }

   public final synchronized int getWindow() {
      return this.window;
   }

   @Override
   public void write(byte[] b, int n, int i) throws IOException {
      if (this.state == State.COMPLETE) {
         throw new IOException("Cannot write to ended stream " + this.streamId);
      } else {
         // With a 1024-byte buffer holding 1000 bytes, writing 50 more grows it to max(2048, 1050)
         // = 2048.
         if (this.bufferLength + i >= this.buffer.length) {
            final byte[] array = new byte[Math.max(this.buffer.length << 1, this.bufferLength + i)];
            System.arraycopy(this.buffer, 0, array, 0, this.bufferLength);
            this.buffer = array;
         }

         System.arraycopy(b, n, this.buffer, this.bufferLength, i);
         this.bufferLength += i;
         final int maxFrameSize = this.endPoint.getMaxFrameSize();
         int j = 0;
         boolean b2 = false;

         int allocateWindow;
         // Full-size frames are sent while at least maxFrameSize bytes remain and the endpoint
         // grants window. A grant may be smaller than asked, so j advances by the grant.
         while (this.bufferLength - j >= maxFrameSize && (allocateWindow = this.endPoint.allocateWindow(maxFrameSize, this, false)) > 0) {
            if (this.sendData(j, allocateWindow)) {
               b2 = true;
            }

            j += allocateWindow;
         }

         // A partial tail is sent now only when the input stream allows it; otherwise it waits in
         // the buffer.
         if (this.inputStream.canSendWindow()) {
            for(; j < this.bufferLength && (i = this.endPoint.allocateWindow(Math.min(this.bufferLength - j, maxFrameSize), this, false)) > 0; j += i) {
               if (this.sendData(j, i)) {
                  b2 = true;
               }
            }
         }

         if (j > 0) {
            // Sent bytes are shifted out so unsent data starts again at index 0.
            System.arraycopy(this.buffer, j, this.buffer, 0, this.bufferLength - j);
            this.bufferLength -= j;
         }

         if (b2) {
            this.markComplete();
         }

      }
   }

   @Override
   public final void reset() {
      // Marks the body as finished after headers, so flush and close end the stream with
      // END_STREAM instead of a reset.
      if (this.state == State.HEADER_SENT) {
         this.state = State.BODY_SENT;
      }

   }

   @Override
   public void flush() throws IOException {
      this.flushBuffer();
      super.flush();
   }

   private void flushBuffer() throws IOException {
      // Data still buffered after the stream ended can never be sent.
      if (this.bufferLength > 0 && this.state == State.COMPLETE) {
         throw new IOException("Stream " + this.streamId + " was ended with buffered data not fully sent");
      } else {
         boolean b = false;
         int n2;
         for (int n = 0; n < this.bufferLength; n += n2) {
            // Unlike write, this passes true as the last argument, and it loops until every
            // buffered byte has been handed to sendData.
            n2 = this.endPoint.allocateWindow(Math.min(this.bufferLength - n, this.endPoint.getMaxFrameSize()), this, true);
            if (this.sendData(n, n2)) {
               b = true;
            }
         }

         // If no data frame carried END_STREAM but the body is finished, an empty DATA frame ends
         // the stream.
         if (!b && this.state == State.BODY_SENT) {
            Frame.send(this.endPoint, new Frame(Type.DATA, (byte)1, this.streamId, new byte[0], 0, 0));
            b = true;
            this.lastTimestamp = System.currentTimeMillis();
         }

         if (b) {
            this.markComplete();
         }

         this.bufferLength = 0;
      }
   }

   // returns true if the frame ended the stream
   private boolean sendData(int n, int i) throws IOException {
      this.addWindow(i);
      byte b = 0;
      // END_STREAM is set only when this chunk reaches the buffer's end and the input is drained.
      // For example, with 5000 bytes buffered, the chunk at 4000 of length 1000 is the last one.
      if (i == this.bufferLength - n && this.inputDrained()) {
         b = 1;
      }

      Frame.send(this.endPoint, new Frame(Type.DATA, b, this.streamId, this.buffer, n, i));
      this.lastTimestamp = System.currentTimeMillis();
      return (b & 0x1) > 0;
   }

   private boolean inputDrained() {
      return this.inputStream.isInputDrained();
   }

   private void markComplete() {
      // A stream completed before sending headers never reaches the removal in writeFields, so its
      // id is withdrawn here.
      if (this.state == State.WAITING_HEADER && this.streamIds != null) {
         this.streamIds.remove(this.streamId);
      }

      this.state = State.COMPLETE;
   }

   private enum State {
      WAITING_HEADER,
      HEADER_SENT,
      BODY_SENT,
      COMPLETE;
   }
}
