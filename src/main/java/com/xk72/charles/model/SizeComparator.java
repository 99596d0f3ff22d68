/*
 * Orders model nodes by total size, smallest first; nodes of equal size compare as 0.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class SizeComparator implements Comparator {

  private static int compareTotalSize(ModelNode o1, ModelNode o2) {
    long m1 = o1.getTotalSize();
    long m2 = o2.getTotalSize();
    return m1 < m2 ? -1 : m1 == m2 ? 0 : 1;
  }

  public final int compare(Object o1, Object o2) {
    return compareTotalSize((ModelNode) o1, (ModelNode) o2);
  }

}
