/*
 * Makes the pool threads that run client tasks, named "SocketHandler" at normal priority. They are
 * daemon threads, so open client connections do not keep the JVM running.
 */
package com.xk72.proxy.relay;

import java.util.concurrent.ThreadFactory;

final class SocketHandlerThreadFactory implements ThreadFactory {
  private ClientConnection owner;

  SocketHandlerThreadFactory(ClientConnection owner) {
  }

  @Override
  public final Thread newThread(Runnable run) {
    Thread thread = new Thread(run, "SocketHandler");
    thread.setPriority(5);
    thread.setDaemon(true);
    return thread;
  }
}
