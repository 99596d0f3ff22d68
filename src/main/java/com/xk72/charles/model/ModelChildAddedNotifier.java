package com.xk72.charles.model;

import com.xk72.lib.EventNotifier;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Forwards a child-added event to a ModelListener; the listener and event are assumed to be those
 * types.
 */
final class ModelChildAddedNotifier implements EventNotifier {
	@Override
	public final void accept(EventListener listener, EventObject event) {
		((ModelListener) listener).modelChildAdded((ModelEvent) event);
	}						
}
