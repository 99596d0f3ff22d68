package com.xk72.throttle;

public interface Throttle {
  long getAvailableTokens();
  void setEnabled(boolean enabled);
  void consume(int count);
  /**
   * LatentExecutor reads this as a per-task delay in milliseconds; zero or less means none.
   */
  long getRefillRate();
}
