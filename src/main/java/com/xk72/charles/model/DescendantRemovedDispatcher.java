/*
 * Invoker that hands a ModelEvent to a ModelDescendantListener's removal callback, casting both
 * arguments.
 */
package com.xk72.charles.model;

import com.xk72.lib.EventListenerInvoker;

import java.util.EventListener;
import java.util.EventObject;

final class DescendantRemovedDispatcher implements EventListenerInvoker {

  public final void dispatch(EventListener l, EventObject e) {
    ((ModelDescendantListener) l).modelDescendantRemoved((ModelEvent) e);
  }

}
