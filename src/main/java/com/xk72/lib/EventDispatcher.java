/*
 * Contract for sending an event to a list of listeners, with an invoker that performs each
 * listener call.
 */
package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

public interface EventDispatcher {

    public void fireEvent(EventObject event,
                          EventListenerInvoker dispatcher,
                          List<? extends EventListener> listeners);
}
