/*
 * Lets the event dispatcher deliver descendant-added events by casting to the model listener and
 * event types.
 */
package com.xk72.charles.model;

import java.util.EventListener;
import java.util.EventObject;

final class DescendantAddedDispatcher implements com.xk72.lib.EventListenerInvoker {
	@Override
	public final void dispatch(EventListener source, EventObject event) {
		((ModelDescendantListener) source).modelDescendantAdded((ModelEvent) event);
	}
}
