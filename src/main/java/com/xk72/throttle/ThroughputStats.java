/*
 * Four integer readings reported by a throttle statistics view.
 */
package com.xk72.throttle;

public interface ThroughputStats {
  int getQueued();
  int getAllowance();
  int getWindow();
  int getLimit();
}
