/*
 * Acts as the CloseHandler for one HTTP/2 stream. The stream's input and output objects stand in
 * for a socket, while connection-wide questions such as isConnected go to the shared delegate. It
 * never pipelines, reports itself multiplexed, cannot reconnect, and becomes unavailable once
 * closed. When a request's details are recorded, it copies TLS and, optionally, timing values from
 * the event that opened the underlying connection. It then adds the stream id and both sides'
 * settings as connection attributes and passes the event to the listener.
 */
package com.xk72.proxy.http2;

import com.app.proxy.CloseHandler;
import com.app.proxy.Fields;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;

import java.io.IOException;

/**
 * A connection within a single HTTP 2 stream.
 */
public class Http2StreamConnection implements CloseHandler
{
   public Http2StreamConnection(final CloseHandler delegate,
                                final ProxyEvent event,
                                final boolean reportTimings,
                                final Http2InputStream connection,
                                final Http2OutputStream outputStream,
                                final ProxyEventListener listener)
   {
      this.delegate = delegate;
      this.event = event;
      this.reportTimings = reportTimings;
      this.connection = connection;
      this.outputStream = outputStream;
      this.listener = listener;
   }

   @Override
   public final boolean isPipelined()
   {
      return false;
   }

   @Override
   public final boolean isConnected()
   {
      return delegate.isConnected();
   }

   public final Http2InputStream getConnection()
   {
      return connection;
   }

   public final Http2OutputStream getOutputStream()
   {
      return outputStream;
   }

   @Override
   public final boolean isMultiplexed()
   {
      return true;
   }

   @Override
   public final boolean isAvailable()
   {
      // open is volatile so that a close on one thread is seen by other threads checking
      // availability.
      return open && delegate.isAvailable();
   }

   @Override
   public final boolean needsOtherConnection(final ProxyEvent event)
   {
      // Push-promise requests always stay on this connection; the delegate decides for anything
      // else.
      final Fields fields = event.getRequestHeader();
      if (fields instanceof Http2Fields)
      {
         if (((Http2Fields) fields).isPushPromise())
         {
            return false;
         }
      }
      return delegate.needsOtherConnection(event);
   }

   @Override
   public final void reconnect(final ProxyEvent event) throws IOException
   {
      throw new IOException("Cannot reconnect an HTTP2 stream");
   }

   @Override
   public final void recordStreamDetails(final ProxyEvent event)
   {
      // The delegate records first, and values from this.event, the connection's event, then
      // overwrite what it set. With reportTimings the request is marked not kept-alive and given
      // the connection's DNS, connect and SSL durations. Without it, the delegate's timing values
      // remain.
      delegate.recordStreamDetails(event);
      if (reportTimings)
      {
         /* overwrite what the delegate recorded */
         event.setKeptAlive(false);
         event.setDnsDuration(this.event.getDnsDuration());
         event.setConnectDuration(this.event.getConnectDuration());
         event.setSslDuration(this.event.getSslDuration());
         event.setClientSslDuration(this.event.getClientSslDuration());
      }
      event.setCipherSuite(this.event.getCipherSuite());
      event.setSslProtocol(this.event.getSslProtocol());
      event.setAlpnProtocol(this.event.getAlpnProtocol());
      addConnectionAttributes(event);
   }

   private void addConnectionAttributes(final ProxyEvent event)
   {
      // Client Settings come from the endpoint's received settings and Server Settings from its
      // applied settings. The listener, if any, runs last so it sees these attributes.
      event.setConnectionAttribute("Stream Id", String.valueOf(outputStream.getStreamId()));
      final Http2ProxyHandler.Http2EndPoint endpoint = outputStream.getEndPoint();
      event.setConnectionAttribute("Client Settings", formatSettings(endpoint.getReceivedSettings()));
      event.setConnectionAttribute("Server Settings", formatSettings(endpoint.getAppliedSettings()));
      if (listener != null)
      {
         listener.handle(event);
      }
   }

   /**
    * Expects at least six entries in the order shown and writes one line per setting. A negative
    * entry prints as "unlimited", so -1 in slot 5 gives "SETTINGS_MAX_HEADER_LIST_SIZE =
    * unlimited".
    */
   private static String formatSettings(final int[] settings)
   {
      final StringBuilder builder = appendSetting(new StringBuilder(), "SETTINGS_HEADER_TABLE_SIZE", settings[0]);
      appendSetting(builder, "SETTINGS_ENABLE_PUSH", settings[1]);
      appendSetting(builder, "SETTINGS_MAX_CONCURRENT_STREAMS", settings[2]);
      appendSetting(builder, "SETTINGS_INITIAL_WINDOW_SIZE", settings[3]);
      appendSetting(builder, "SETTINGS_MAX_FRAME_SIZE", settings[4]);
      appendSetting(builder, "SETTINGS_MAX_HEADER_LIST_SIZE", settings[5]);
      return builder.toString();
   }

   private static StringBuilder appendSetting(final StringBuilder builder, final String settingName, final int value)
   {
      builder.append(settingName).append(" = ");
      if (value < 0)
      {
         builder.append("unlimited");
      }
      else
      {
         builder.append(value);
      }
      return builder.append('\n');
   }

   @Override
   public void close() throws IOException
   {
      // The connection is marked unavailable before closing, so isAvailable turns false even if a
      // close call throws.
      open = false;
      connection.close();
      outputStream.close();
   }

   @Override
   public final void flushOutput()
   {
      // Calls sendEndStream on the stream's input object; the output object is not flushed here.
      connection.sendEndStream();
   }

   @Override
   public final HttpRequestWriter getStream()
   {
      return outputStream;
   }

   @Override
   public final ConnectionInput getEndpoint()
   {
      return connection;
   }

   private final CloseHandler delegate;
   private final ProxyEvent event;
   private final boolean reportTimings;
   private final Http2InputStream connection;
   private final Http2OutputStream outputStream;
   private final ProxyEventListener listener;
   private volatile boolean open = true;
}
