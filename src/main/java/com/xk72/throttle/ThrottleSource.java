/*
 * Holds fixed throttle settings and an optional ThrottleControl, and passes itself to each
 * statistics view it creates. The no-argument form has no controller and every limit set to zero.
 */
package com.xk72.throttle;

public final class ThrottleSource {
  /**
   * Read directly by ThrottleStatisticsView to scale the latency base. It is null when built with
   * no arguments.
   */
  final ThrottleControl controller;

  private final int latencyBase;
  private final int jitter;
  private final int queueLimit;
  private final int bufferLimit;
  private final int bandwidthLimit;

  /**
   * bandwidthLimit comes first in the argument list, before latencyBase.
   */
  public ThrottleSource(ThrottleControl controller, int bandwidthLimit, int latencyBase, int jitter, int queueLimit, int bufferLimit) {
    this.controller = controller;
    this.latencyBase = latencyBase;
    this.jitter = jitter;
    this.bandwidthLimit = bandwidthLimit;
    this.queueLimit = queueLimit;
    this.bufferLimit = bufferLimit;
  }

  public ThrottleSource() {
    this.controller = null;
    this.latencyBase = 0;
    this.jitter = 0;
    this.bandwidthLimit = 0;
    this.queueLimit = 0;
    this.bufferLimit = 0;
  }

  public final ThroughputStats createStatistics() {
    return new ThroughputStatsView(this);
  }

  public final ThroughputStats createStatisticsView() {
    return new ThrottleStatisticsView(this);
  }

  public final int getBandwidthLimit() {
    return bandwidthLimit;
  }

  public final int getLatencyBase() {
    return latencyBase;
  }

  public final int getJitter() {
    return jitter;
  }

  public final int getQueueLimit() {
    return queueLimit;
  }

  public final int getBufferLimit() {
    return bufferLimit;
  }
}
