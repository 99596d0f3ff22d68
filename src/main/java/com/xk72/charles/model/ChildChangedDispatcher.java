/*
 * Adapts the generic listener invoker to model events. It casts the listener to ModelListener and
 * the event to ModelEvent, then calls modelChanged.
 */
package com.xk72.charles.model;

import com.xk72.lib.EventListenerInvoker;

import java.util.EventListener;
import java.util.EventObject;

final class ChildChangedDispatcher
	implements EventListenerInvoker
{

	ChildChangedDispatcher() {
		super();
	}

	public final void dispatch(EventListener eventlistener, EventObject eventobject) {
	((ModelListener)eventlistener).modelChanged((ModelEvent)eventobject);
	}
}
