/*
 * Comparator over transaction metrics for places that take a raw Comparator.
 */
package com.xk72.charles.model;


import java.util.Comparator;

/**
 * Orders TransactionMetrics by start time, delegating to TransactionStartTimes.compareStartTimes.
 */
public final class TransactionComparator implements Comparator {
  private static int compareTimes(TransactionMetrics m1, TransactionMetrics m2) {
    return TransactionStartTimes.compareStartTimes(m1, m2);
  }

  /**
   * Both arguments must be TransactionMetrics, or the cast throws ClassCastException.
   */
  public final int compare(Object o1, Object o2) {
    return compareTimes((TransactionMetrics) o1, (TransactionMetrics) o2);
  }
}
