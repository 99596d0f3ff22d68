package com.xk72.throttle;

/**
 * Read-only throttle figures, each reported as an int.
 */
public interface ThroughputStats {
  int latency();
  int bandwidth();
  int concurrency();
  int bufferSize();
}
