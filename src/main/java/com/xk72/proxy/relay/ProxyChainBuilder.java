/*
 * Acts as a proxy server that never listens. It reports port -1, not listening yet running, and
 * stop does nothing. start always throws IOException. It keeps the connection, throttling and
 * listener behaviour it inherits.
 */
package com.xk72.proxy.relay;

import java.io.IOException;

public final class ProxyChainBuilder extends com.xk72.proxy.throttling.ThrottleFilteredProxy {
  public ProxyChainBuilder() {
  }

  @Override
  public int getPort() {
    return -1;
  }

  @Override
  public boolean isRunning() {
    return true;
  }

  @Override
  public void stop() {
  }

  @Override
  public void start(int port) throws IOException {
    throw new IOException("This is a dummy proxy server");
  }

  @Override
  public boolean isListening() {
    return false;
  }
}
