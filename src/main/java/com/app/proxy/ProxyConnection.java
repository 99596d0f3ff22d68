/*
 * Describes one proxied client connection: local and remote addresses, ports and host, the input
 * read from the client, the writer toward the target, error reporting for an event, closing, and
 * opening a channel.
 */
package com.app.proxy;

import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;

import java.net.InetAddress;

public interface ProxyConnection {
  HttpRequestWriter getTarget();

  void reportError(ProxyEvent proxyEvent, int status, String title, Exception e, boolean adaptiveStatus, boolean rebadgeAsConnect);

  InetAddress getLocalAddress();

  InetAddress getRemoteAddress();

  ConnectionInput getSource();

  void close() throws java.io.IOException;

  com.xk72.proxy.http2.ProxyEventListener openChannel(ConnectionTaggerFactory factory);

  int getLocalPort();

  int getRemotePort();

  String getRemoteHost();
}
