/*
 * Decides which outgoing connections are throttled, using an optional list of hosts. With no list
 * every connection is throttled. With a list, a connection is throttled when the host name or the
 * resolved address matches an entry for that protocol and port. Connections through an external
 * proxy are judged by the final target, not by the proxy.
 */
package com.xk72.proxy.throttling;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.app.proxy.AddressConnector;
import com.app.proxy.ProxyAuthInfo;
import com.xk72.proxy.relay.ProxyChain;

import java.net.InetAddress;
import java.util.List;

/**
 * Throttles connections to hosts on the throttled hosts list, or every connection when no list is set.
 */
public abstract class ThrottleFilteredProxy extends ProxyChain {

  private List<? extends com.xk72.net.ProxyHost> throttledHosts;

  @Override
  protected final boolean isThrottled(String protocol, InetAddress addr, String host, int port) {

    // A null list throttles every connection.
    if (throttledHosts == null) {
      return true;
    }
    else {
      boolean throttled;

      if (this.matchesThrottledHosts(protocol, host, port)) {
        throttled = true;
      }
      else if (addr != null && this.matchesThrottledHosts(protocol, addr.getHostAddress(), port)) {
        throttled = true;
      }
      else {
        throttled = false;
      }

      return throttled;
    }
  }

  @Override
  protected final AddressConnector connectVia(String protocol, String host, int port, ProxyAuthInfo provider) {

    InetAddress addr = provider.getInetAddress();
    String proxyHost = provider.getHost();
    int proxyPort = provider.getPort();
    // throttling is decided by the target host, not by the external proxy
    return this.connectWithThrottle(addr, proxyHost, proxyPort, this.isThrottled(protocol, null, host, port));
  }

  /**
   * Passing null goes back to throttling every connection.
   */
  public final void setThrottledHosts(List<? extends com.xk72.net.ProxyHost> throttledHosts) {
    this.throttledHosts = throttledHosts;
  }

  private boolean matchesThrottledHosts(String protocol, String host, int port) {
    Location location = new Location(protocol, host, port);
    return LocationMatcher.matches(location, this.throttledHosts);
  }
}
