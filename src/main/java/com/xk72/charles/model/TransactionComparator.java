package com.xk72.charles.model;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtoViewerSettings;

import java.util.Comparator;

/**
 * Orders TransactionMetrics by start time, delegating to ProtoViewerSettings.compareStartTime.
 */
public final class TransactionComparator implements Comparator {
  private static int compareTimes(TransactionMetrics m1, TransactionMetrics m2) {
    return ProtoViewerSettings.compareStartTime(m1, m2);
  }

  public final int compare(Object o1, Object o2) {
    return compareTimes((TransactionMetrics) o1, (TransactionMetrics) o2);
  }
}
