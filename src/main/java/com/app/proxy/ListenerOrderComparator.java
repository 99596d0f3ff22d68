/*
 * Sorts proxy listeners by ascending getOrder. Listeners that are not OrderedProxyListener count
 * as Integer.MAX_VALUE, so they fall after every ordered one, and equal orders compare as 0.
 */
package com.app.proxy;

import java.util.Comparator;

final class ListenerOrderComparator implements Comparator {
  private ListenerOrderComparator() {
  }

  private static int compareOrder(ProxyListener left, ProxyListener right) {
    int leftOrder = Integer.MAX_VALUE;
    int rightOrder = Integer.MAX_VALUE;

    if (left instanceof OrderedProxyListener)
      leftOrder = ((OrderedProxyListener) left).getOrder();

    if (right instanceof OrderedProxyListener)
      rightOrder = ((OrderedProxyListener) right).getOrder();

    if (leftOrder < rightOrder)
      return -1;

    if (leftOrder > rightOrder)
      return 1;

    return 0;
  }

  @Override
  public final int compare(Object left, Object right) {
    // Both arguments are cast, so non-listeners throw ClassCastException.
    return compareOrder((ProxyListener) left, (ProxyListener) right);
  }
}
