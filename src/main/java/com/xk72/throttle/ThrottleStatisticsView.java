package com.xk72.throttle;

final class ThrottleStatisticsView implements ThroughputStats {
  private ThrottleSource settings;

  ThrottleStatisticsView(ThrottleSource settings) {
    this.settings = settings;
  }

  @Override public final int getQueued() {
    return settings.getQueueLimit();
  }

  @Override public final int getAllowance() {
    // The latency base scaled by the controller's current percentage, e.g. 1000 at 50 gives 2000;
    // unscaled without a controller.
    return settings.controller == null ? settings.getLatencyBase() : settings.controller.scaleToRate(settings.getLatencyBase());
  }

  @Override public final int getWindow() {
    // Integer division: jitter 5 reports 2.
    return settings.getJitter() / 2;
  }

  @Override public final int getLimit() {
    return settings.getBufferLimit();
  }
}
