package com.xk72.charles.model;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Adapts the generic notifier to the descendant-changed callback; the casts assume the listener is
 * a ModelDescendantListener.
 */
final class DescendantChangedDispatcher implements com.xk72.lib.EventNotifier {
	@Override
	public final void notifyListener(EventListener source, EventObject event) {
		((ModelDescendantListener) source).modelDescendantChanged((ModelEvent) event);
	}
}
