/*
 * Runnable that passes one event to each listener of a list, first to last, through an invoker
 * that makes the actual listener call.
 */
package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

final class EventDispatchTask implements Runnable {

    private final EventObject event;
    private final EventListenerInvoker dispatcher;
    private final List<? extends EventListener> listeners;

    public EventDispatchTask(EventObject event, EventListenerInvoker dispatcher,
                             List<? extends EventListener> listeners) {
        this.event = event;
        this.dispatcher = dispatcher;
        this.listeners = listeners;
    }

    public final void run() {
        // The size is read once, so removing listeners while this runs can make get fail with an
        // index error.
        for (int i = 0, len = listeners.size(); i < len; i++) {
            EventListener listener = listeners.get(i);
            dispatcher.dispatch(listener, event);
        }
    }

    /**
     * Describes the task only by the event's source, which keeps queued tasks readable in logs or
     * debuggers.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("event from ").append(event.getSource());
        return sb.toString();
    }
}
