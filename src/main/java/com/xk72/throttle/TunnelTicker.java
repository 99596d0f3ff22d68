/*
 * Rerolls the controller's latency every ten seconds until interrupted, which happens when
 * ThrottleControl.reset cancels its future.
 */
package com.xk72.throttle;

final class TunnelTicker implements Runnable {
  private ThrottleControl controller;

  TunnelTicker(ThrottleControl controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    while (true) {
      try {
        Thread.sleep(10 * 1000); // ms
      } catch (InterruptedException e) {
        return;
      }
      controller.rollLatency();
    }
  }
}
