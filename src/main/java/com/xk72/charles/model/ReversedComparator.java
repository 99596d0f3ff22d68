/*
 * Wraps another node comparator and inverts its order, turning ascending into descending.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class ReversedComparator implements Comparator {

  private Comparator<ModelNode> wrapped;

  public ReversedComparator(Comparator<ModelNode> c) {
    wrapped = c;
  }

  private int compareReversed(ModelNode o1, ModelNode o2) {
    // Swapping the arguments, rather than negating the result, stays correct even when the wrapped
    // comparator returns Integer.MIN_VALUE.
    return wrapped.compare(o2, o1);
  }

  public final int compare(Object o1, Object o2) {
    return compareReversed((ModelNode) o1, (ModelNode) o2);
  }

}
