/*
 * An abstract base for connection states that holds a ClientConnection; the no-argument
 * constructor leaves it null.
 */
package com.xk72.proxy.relay;

import com.app.proxy.ConnectionState;

public abstract class ConnectionHandler implements ConnectionState {
  protected ClientConnection server;

  public ConnectionHandler(ClientConnection server) {
    this.server = server;
  }

  public ConnectionHandler() {
  }
}
