/*
 * Keeps NavigatorBase listeners in a copy-on-write list, so listeners can be added or removed
 * while a notification runs. fireItems calls itemsChanged on each listener without passing on its
 * argument.
 */
package com.xk72.charles.gui.navigator;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObserverList<T> {

	private final List<NavigatorBase<T>> listeners = new CopyOnWriteArrayList<>();

	public final void fireItems(T items) {
		for (NavigatorBase<T> listener : listeners) {
			listener.itemsChanged();
		}
	}
	public final void fireRemoved(T items) {
		for (NavigatorBase<T> listener : listeners) {
		}
	}
	public final void addListener(NavigatorBase<T> listener) {
		listeners.add(listener);
	}
	public final void removeListener(NavigatorBase<T> listener) {
		listeners.remove(listener);
	}
}
