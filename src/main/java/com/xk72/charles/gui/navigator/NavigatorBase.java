package com.xk72.charles.gui.navigator;

import javax.swing.SwingUtilities;

/**
 * A view's listener on its data source. An item the view was asked to select before it was listed
 * is kept here and selected once the data source reports a change.
 */
public class NavigatorBase<T> {
	private final NavigatorView<T> view;
	private volatile T pending;

	public NavigatorBase(NavigatorView<T> view) {
		this.view = view;
	}

	/**
	 * Remembers an item that is not in the view yet.
	 */
	public final void fromComponent(T item) {
		this.pending = item;
	}

	public final void itemsChanged() {
		final T item = this.pending;
		if (item != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Selecting an item still missing stores it here again for the next change.
					if (pending == item) {
						pending = null;
						view.containsItem(item);
					}
				}
			});
		}
	}
}
