/*
 * Adapts an accepted client socket to the ProxyConnection interface. Reads and writes go through
 * buffered streams wrapped in ConnectionInput and HttpRequestWriter. Address and port queries read
 * straight from the socket. openChannel caches one ProxyEventListener for each
 * ConnectionTaggerFactory, so repeated lookups on the same connection share a listener. Error
 * responses are written onto the same output stream that normal responses use.
 */
package com.xk72.proxy.relay;

import com.app.proxy.ConnectionTaggerFactory;
import com.app.proxy.ErrorResponder;
import com.app.proxy.ProxyConnection;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.http2.ProxyEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class SocketConnection implements ProxyConnection {
  private final Socket socket;
  private final ConnectionInput input;
  private final HttpRequestWriter output;
  /**
   * Initial capacity 1, since a connection usually uses one factory.
   */
  private final Map<Object, ProxyEventListener> handlerCache = new HashMap<>(1);

  /**
   * Throws if the socket's streams cannot be obtained, for example when it is already closed.
   */
  public SocketConnection(Socket socket) throws IOException {
    this.socket = socket;
    this.input = new ConnectionInput(new BufferedInputStream(socket.getInputStream()));
    this.output = new HttpRequestWriter(new BufferedOutputStream(socket.getOutputStream()));
  }

  public Socket getSocket() {
    return this.socket;
  }

  @Override
  public String getRemoteHost() {
    // No host name is kept for the peer; getRemoteAddress supplies the address.
    return null;
  }

  @Override
  public ConnectionInput getSource() {
    return this.input;
  }

  @Override
  public HttpRequestWriter getTarget() {
    return this.output;
  }

  @Override
  public InetAddress getRemoteAddress() {
    return this.socket.getInetAddress();
  }

  @Override
  public int getRemotePort() {
    return this.socket.getPort();
  }

  @Override
  public InetAddress getLocalAddress() {
    return this.socket.getLocalAddress();
  }

  @Override
  public int getLocalPort() {
    return this.socket.getLocalPort();
  }

  @Override
  public void close() {
    try {
      this.socket.close();
    } catch (Throwable e) {
      // IOException from close reaches callers unchanged even though close declares no checked
      // exceptions.
      throw rethrow(e);
    }
  }

  @Override
  public void reportError(ProxyEvent event, int statusCode, String reasonPhrase, Exception detail, boolean includeDetail, boolean isBlocked) {
    ErrorResponder.writeErrorResponse(event, statusCode, reasonPhrase, detail, this.output, includeDetail, isBlocked);
  }

  @Override
  public ProxyEventListener openChannel(ConnectionTaggerFactory factory) {
    // Locking the map makes concurrent callers with the same factory get one listener rather than
    // two.
    synchronized(this.handlerCache) {
      ProxyEventListener channel = this.handlerCache.get(factory);
      if (channel == null) {
        // A null result is stored as well, but because the lookup treats null as absent, the next
        // call asks the factory again.
        channel = factory.matchRemote(this);
        this.handlerCache.put(factory, channel);
      }

      return channel;
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original exception object is thrown with its own type;
    // the method never returns, and its return type only lets callers write throw rethrow(e).
    throw (T) thrown;
  }
}
