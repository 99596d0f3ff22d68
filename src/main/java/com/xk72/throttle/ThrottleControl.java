/*
 * Holds a shared latency percentage, where 100 means unscaled, that scaleToRate applies to byte
 * rates, and fires "tunnel" property changes whenever it changes. A chance of 100 resets it to 100
 * and cancels the ticker. Any other chance rolls a value at once and starts a TunnelTicker that
 * rerolls every ten seconds.
 */
package com.xk72.throttle;

import com.renleto.util.BackgroundTasks;

import java.beans.PropertyChangeSupport;
import java.util.Random;
import java.util.concurrent.Future;

public final class ThrottleControl {
  private static long TUNNEL_INTERVAL_MS = 10000;

  private final Random random = new Random();
  private int minLatency = 100, maxLatency = 100;
  private int throttleChance = 100;
  private volatile int currentLatency = 100;
  private Future<?> tickerFuture;
  private final Runnable ticker = new TunnelTicker(this);

  private final PropertyChangeSupport changeSupport;

  public ThrottleControl(PropertyChangeSupport changeSupport) {
    this.changeSupport = changeSupport;
  }

  public final void configure(int minLatency, int maxLatency, int throttleChance) {
    this.minLatency = minLatency;
    this.maxLatency = maxLatency;
    this.throttleChance = throttleChance;

    if (this.throttleChance == 100) {
      reset();
    } else {
      rollLatency();
      if (tickerFuture == null || tickerFuture.isDone()) {
        tickerFuture = BackgroundTasks.submit(ticker);
      }
    }
  }

  public final void reset() {
    if (tickerFuture != null && !tickerFuture.isDone()) {
      tickerFuture.cancel(true);
    }
    if (currentLatency < 100) {
      int priorValue = currentLatency;
      currentLatency = 100;
      changeSupport.firePropertyChange("tunnel", priorValue, 100);
    }
  }

  final void rollLatency() {
    int priorValue = currentLatency;

    // A roll below throttleChance keeps 100. Otherwise the value is picked from minLatency to
    // maxLatency inclusive. For example, chance 70 with a range of 20..40 picks a value from 20 to
    // 40 on 30% of rolls.
    if (random.nextInt(100) >= throttleChance) {
      if (minLatency >= maxLatency) {
        currentLatency = maxLatency;
      } else {
        currentLatency = minLatency + random.nextInt(1 + maxLatency - minLatency);
      }
    } else {
      currentLatency = 100;
    }

    int newValue = currentLatency;
    if (priorValue != newValue) {
      changeSupport.firePropertyChange("tunnel", priorValue, newValue);
    }
  }

  public final int scaleToRate(int bytesPerSecond) {
    // Integer division: for example, 999 at 300 gives 333.
    return (bytesPerSecond * 100) / currentLatency;
  }
}
