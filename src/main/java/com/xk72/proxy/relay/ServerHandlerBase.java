package com.xk72.proxy.relay;

import com.app.proxy.ConnectionState;

import org.lanreren.swf.SwfMovie;

/**
 * Base connection handler that holds its server. server stays null when the no-argument
 * constructor is used.
 */
public abstract class ServerHandlerBase implements ConnectionState {
  protected ClientConnection server;

  public ServerHandlerBase(ClientConnection server) {
    this.server = server;
  }

  public ServerHandlerBase() {
  }


  /**
   * Does nothing unless a subclass overrides it.
   */
  public void handleSwfMovie(SwfMovie movie) {
  }
  public static void reset() {
  }
  public static void clearState() {
  }
  private static void noopHelper() {
  }
  public static void onClose() {
  }
  public static void onOpen() {
  }

}
