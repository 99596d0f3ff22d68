/*
 * Supplies one formatter per thread through a ThreadLocal. Its speed and time units are read from
 * the user interface configuration on every check.
 */
package com.xk72.charles.lib;

import com.xk72.charles.CharlesContext;

public final class NumberFormatter extends BaseFlag {
  private static ThreadLocal<NumberFormatter> LOCAL = new SSLRootCertificateListener();

  public static NumberFormatter getInstance() {
    return LOCAL.get();
  }

  @Override
  protected final boolean isSpeedInBits() {
    // True only when the configured speed unit equals 0.
    return CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getUnitsSpeed() == 0;
  }

  @Override
  protected final boolean isTimeInSeconds() {
    return CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getUnitsTime() == 1;
  }
}
