/*
 * Adapts the generic listener invoker to model events: each dispatch casts the listener and event
 * and forwards to modelChildAdded.
 */
package com.xk72.charles.model;

import com.xk72.lib.EventListenerInvoker;

import java.util.EventListener;
import java.util.EventObject;

final class ModelChildAddedNotifier implements EventListenerInvoker {
	@Override
	public final void dispatch(EventListener listener, EventObject event) {
		((ModelListener) listener).modelChildAdded((ModelEvent) event);
	}						
}
