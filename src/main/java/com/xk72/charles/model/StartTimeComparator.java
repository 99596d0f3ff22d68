/*
 * Orders model nodes by earliest start time, with nodes that have no start time sorted first.
 */
package com.xk72.charles.model;

import java.util.Comparator;
import java.util.Date;

public final class StartTimeComparator implements Comparator {

  private static int compareEarliestStartTime(ModelNode o1, ModelNode o2) {
    Date d1 = o1.getEarliestStartTime();
    Date d2 = o2.getEarliestStartTime();
    // Covers two nulls and the same Date object, so two nodes without a time compare equal.
    if (d1 == d2) return 0;
    if (d1 == null) return -1;
    if (d2 == null) return 1;
    return d1.compareTo(d2);
  }

  public final int compare(Object o1, Object o2) {
    return compareEarliestStartTime((ModelNode) o1, (ModelNode) o2);
  }

}
