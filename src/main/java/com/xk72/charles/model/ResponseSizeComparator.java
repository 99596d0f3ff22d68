/*
 * Orders model nodes by total response size, smallest first.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class ResponseSizeComparator implements Comparator {

  private static int compareResponseSize(ModelNode o1, ModelNode o2) {
    long m1 = o1.getTotalResponseSize();
    long m2 = o2.getTotalResponseSize();
    // Three-way result: for example, 100 against 250 gives -1, and equal sizes give 0.
    return m1 < m2 ? -1 : m1 == m2 ? 0 : 1;
  }

  public final int compare(Object o1, Object o2) {
    return compareResponseSize((ModelNode) o1, (ModelNode) o2);
  }

}
