package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * Delivers events at once on the calling thread, in list order. A null or empty list means no
 * listeners.
 */
public class DefaultEventDispatcher implements EventDispatcher {

    public void fireEvent(EventObject event, EventListenerInvoker dispatcher, List<? extends EventListener> listeners) {
        if (listeners != null && !listeners.isEmpty()) {
            // run() is called directly, so fireEvent returns only after every listener has been
            // called.
            new EventDispatchTask(event, dispatcher, listeners).run();
        }
    }
}
