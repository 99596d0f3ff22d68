/*
 * Presents one HTTP/2 stream as a ProxyConnection. Address and port queries and openChannel go to
 * the wrapped connection, while getSource and getTarget return the stream's own input and output
 * objects. getRemoteHost reports the fixed text "http/1.1" instead of a host. Errors reset only
 * the stream, and close closes the two stream objects without closing the delegate.
 */
package com.xk72.proxy.http2;

import com.app.proxy.ConnectionTaggerFactory;
import com.app.proxy.ProxyConnection;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;

import java.net.InetAddress;

/**
 * A connection wrapper that reports HTTP 1.1 as its protocol.
 */
public final class Http11SocketWrapper implements ProxyConnection
{
   public Http11SocketWrapper(final ProxyConnection delegate, final Http2InputStream connection,
                              final Http2OutputStream outputStream)
   {
      this.delegate = delegate;
      this.connection = connection;
      this.outputStream = outputStream;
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
   public final InetAddress getLocalAddress()
   {
      return delegate.getLocalAddress();
   }

   @Override
   public final int getLocalPort()
   {
      return delegate.getLocalPort();
   }

   @Override
   public final InetAddress getRemoteAddress()
   {
      return delegate.getRemoteAddress();
   }

   @Override
   public final int getRemotePort()
   {
      return delegate.getRemotePort();
   }

   @Override
   public final void close() throws java.io.IOException
   {
      // Closes the input side before the output side.
      connection.close();
      outputStream.close();
   }

   @Override
   public final String getRemoteHost()
   {
      return "http/1.1";
   }

   @Override
   public final void reportError(final ProxyEvent event, final int responseCode, final String message,
                                 final Exception exception,
                                 final boolean printStackTraceInResponse, final boolean b)
   {
      // All arguments are ignored; the only action is resetting the stream with code 2.
      connection.resetStream(2);
   }

   @Override
   public final ProxyEventListener openChannel(final ConnectionTaggerFactory request)
   {
      return delegate.openChannel(request);
   }

   @Override
   public final HttpRequestWriter getTarget()
   {
      return outputStream;
   }

   @Override
   public final ConnectionInput getSource()
   {
      return connection;
   }

   private final ProxyConnection delegate;
   private final Http2InputStream connection;
   private final Http2OutputStream outputStream;
}
