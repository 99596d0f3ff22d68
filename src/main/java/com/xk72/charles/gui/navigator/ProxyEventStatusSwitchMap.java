/*
 * Static table indexed by ProxyEventStatus ordinal that maps COMPLETE to 1, EXCEPTION to 2 and
 * BLOCKED to 3; every other status stays 0.
 */
package com.xk72.charles.gui.navigator;

import com.app.proxy.ProxyEventStatus;

final class ProxyEventStatusSwitchMap {

  static final int[] $SwitchMap$com$xk72$proxy$ProxyEventStatus;
  
  static {
    $SwitchMap$com$xk72$proxy$ProxyEventStatus = new int[ProxyEventStatus.values().length];
    
    // If a constant is missing from the enum at run time, its NoSuchFieldError is swallowed and
    // that slot stays 0.
    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.COMPLETE.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    
    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.EXCEPTION.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    
    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.BLOCKED.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {
    }
  }

}
