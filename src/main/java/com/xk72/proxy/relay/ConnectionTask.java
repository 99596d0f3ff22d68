/*
 * Handles a single accepted client on a pool thread. It counts the client as active, applies the
 * server's access check, and passes the socket wrapped in a SocketConnection to the handler. Any
 * Throwable is logged, and the socket is always closed at the end.
 */
package com.xk72.proxy.relay;

import com.app.proxy.ConnectionState;
import com.app.proxy.ProxyException;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;

final class ConnectionTask implements Runnable {
  private Socket socket;
  private ConnectionState callback;
  private ClientConnection server;

  ConnectionTask(ClientConnection server, Socket socket, ConnectionState callback) {
    this.server = server;
    this.socket = socket;
    this.callback = callback;
  }

  @Override
  public final void run() {
    try {
      ++this.server.activeConnections;
      // A rejected client gets no response; its socket is simply closed in the finally block.
      if (this.server.acceptClient(this.socket)) {
        this.callback.handle(new SocketConnection(this.socket));
      }
    } catch (Throwable e) {
      String log_msg;
      // IOException and ProxyException put their text into the message; any other Throwable is
      // still logged in full through the third argument.
      if (e instanceof IOException) {
        log_msg = "SocketProxyServer.run\t" + e;
      } else if (e instanceof ProxyException) {
        log_msg = "SocketProxyServer.run\t" + e;
      } else {
        log_msg = "SocketProxyServer.run";
      }

      ClientConnection.LOGGER.log(Level.SEVERE, log_msg, e);
    } finally {
      // Runs on every path, so the count drops even when the handler throws.
      --this.server.activeConnections;

      try {
        // The handler may already have closed the socket, so it is closed only if it is still
        // open.
        if (!this.socket.isClosed()) {
          this.socket.close();
        }
      } catch (IOException ignored) {
        // nothing to do when closing fails
      }

    }

  }
}
