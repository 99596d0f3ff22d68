package com.xk72.throttle;

public interface Throttle {
  void setEnabled(boolean enabled);

  void setRate(int rate);

  /**
   * Waits for the delay this throttle imposes now, and returns it in milliseconds.
   */
  long throttleDelay();

  /**
   * The delay in milliseconds that throttleDelay would impose, without waiting; zero or less means
   * none. LatentExecutor uses it as a per-task delay.
   */
  long peekDelay();
}
