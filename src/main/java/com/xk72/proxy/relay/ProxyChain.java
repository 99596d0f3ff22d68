/*
 * Adds bandwidth throttling to outgoing connections. Each instance holds one delay throttle plus
 * separate upload and download rate limiters. All throttled sockets it creates share these three
 * objects, so limits apply to the proxy as a whole rather than to each connection.
 * createConnection asks the subclass's isThrottled and returns either a ThrottledSocket or a plain
 * AddressConnector.
 */
package com.xk72.proxy.relay;

import com.app.proxy.AddressConnector;
import com.xk72.proxy.throttling.ConnectionSettings;
import com.xk72.proxy.throttling.RateLimiter;
import com.xk72.throttle.Throttle;
import com.xk72.throttle.BandwidthThrottle;
import com.xk72.throttle.ThrottleSource;
import com.xk72.throttle.ThrottledSocket;
import com.xk72.throttle.strategy.DelayThrottle;

import java.net.InetAddress;

public abstract class ProxyChain extends ProxyConnector implements ConnectionSettings {

  /**
   * Created at field initialisation, so all three throttle objects exist before any setter or
   * connection uses them.
   */
  private final Throttle bandwidthThrottle = newThrottle();

  private final BandwidthThrottle uploadLimiter = newLimiter();
  private final BandwidthThrottle downloadLimiter = newLimiter();
  private boolean throttleEnabled;

  @Override
  public final void dispose() {
    // The parent's dispose runs first; the limiters are then reset so that their state does not
    // carry over.
    super.dispose();

    this.uploadLimiter.reset();
    this.downloadLimiter.reset();

  }

  protected abstract boolean isThrottled(String protocol, InetAddress addr, String host, int port);

  @Override
  protected AddressConnector createConnection(String protocol, InetAddress addr, String host, int port) {
    return this.connectWithThrottle(addr, host, port, this.isThrottled(protocol, addr, host, port));
  }

  /**
   * Whether a connection is throttled is fixed when it is created; later calls to
   * setThrottleEnabled reach it through the shared throttle objects instead.
   */
  protected final AddressConnector connectWithThrottle(InetAddress addr, String host, int port, boolean throttled) {
    return throttled
        ? new ThrottledSocket(addr, host, port, this.bandwidthThrottle, this.uploadLimiter, this.downloadLimiter)
        : new AddressConnector(addr, port);
  }

  private static Throttle newThrottle() {
    return new DelayThrottle();
  }

  private static BandwidthThrottle newLimiter() {
    return new RateLimiter();
  }

  @Override
  public final void setThrottleEnabled(boolean enabled) {
    // The flag and all three throttles are set together so that isThrottleEnabled matches what the
    // throttles actually do.
    this.throttleEnabled = enabled;
    this.bandwidthThrottle.setEnabled(enabled);
    this.uploadLimiter.setEnabled(enabled);
    this.downloadLimiter.setEnabled(enabled);
  }

  @Override
  public final boolean isThrottleEnabled() {
    return this.throttleEnabled;
  }

  @Override
  public final void setThrottleConfig(ThrottleSource config) {
    // Jitter sets the delay throttle's rate. Uploads are fed from createStatistics and downloads
    // from createStatisticsView.
    this.bandwidthThrottle.setRate(config.getJitter());
    this.uploadLimiter.setStats(config.createStatistics());
    this.downloadLimiter.setStats(config.createStatisticsView());
  }
}
