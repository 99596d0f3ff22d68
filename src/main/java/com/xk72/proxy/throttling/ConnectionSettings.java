/*
 * Throttling controls on top of ProxyAware: a throttle configuration plus an on/off switch that
 * can be read back.
 */
package com.xk72.proxy.throttling;

import com.app.proxy.ProxyAware;
import com.xk72.throttle.ThrottleSource;

public interface ConnectionSettings extends ProxyAware {
  void setThrottleConfig(ThrottleSource config);

  void setThrottleEnabled(boolean enabled);

  boolean isThrottleEnabled();
}
