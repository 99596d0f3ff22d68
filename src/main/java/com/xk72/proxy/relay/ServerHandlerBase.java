/*
 * Abstract connection handler whose constructors forward the owning server to ConnectionHandler.
 * Its handleSwfMovie hook and static lifecycle methods all have empty bodies, so they do nothing
 * unless hidden or overridden.
 */
package com.xk72.proxy.relay;

import org.lanreren.swf.SwfMovie;

/**
 * Connection handler that is also visited by SWF readers (handleSwfMovie).
 */
public abstract class ServerHandlerBase extends ConnectionHandler {
  public ServerHandlerBase(ClientConnection server) {
    super(server);
  }

  public ServerHandlerBase() {
  }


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
