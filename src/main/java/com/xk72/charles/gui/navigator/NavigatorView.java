/*
 * Base for navigator views over a callback data source of items of type T. At construction it
 * registers its NavigatorBase peer with the data source. Subclasses expose the component, the
 * selection and the cell values. Change and action listeners share one EventListenerList.
 * updateActionState recomputes the actionable flag around change notification, and
 * fireActionPerformed relays action events to the action listeners.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public abstract class NavigatorView<T> {

	// == Class Methods ==
	
	private static String clientPropertyKey = "charles.Navigator";
	
	/**
	 * Accepts either a view itself or a JComponent that carries a view under the
	 * "charles.Navigator" client property; anything else, or a component without the property,
	 * yields null.
	 */
	public static <T> NavigatorView<T> fromComponent(Object client) {
		if (client instanceof NavigatorView) {
			return (NavigatorView) client;
		}
		
		if (client instanceof JComponent) {
			return (NavigatorView) ((JComponent) client).getClientProperty(clientPropertyKey);
		}
		
		return null;
	}
	
	// == Instance Variables ==

	private final NavigatorCallbacks<T> dataSource;
	/**
	 * Volatile, so a read from any thread sees the latest value written by updateActionState.
	 */
	private volatile boolean actionable = true;
	/**
	 * Created on the first notification and reused for every later one, since its only state is
	 * the source.
	 */
	private transient ChangeEvent changeEvent;
	private EventListenerList listeners = new EventListenerList();
	protected final NavigatorBase<T> peer = new NavigatorBase<>(this);
	
	// == Constructors ==
	
	public NavigatorView(NavigatorCallbacks<T> dataSource) {
		this.dataSource = dataSource;
		// The peer is registered here, so the data source holds a reference to this view from
		// construction on.
		dataSource.addListener(peer);
	}

	// == Instance Methods ==
	
	public final NavigatorCallbacks<T> getDataSource() {
		return dataSource;
	}
	
	public boolean isActionable() {
		return actionable;
	}
	
	public abstract JComponent getComponent();
	public abstract T[] getSelectedNodes();
	public abstract T getValueAt2(int row, int column);
	public abstract boolean containsItem(T t);

	public abstract boolean selectItems(T[] ts);
	public abstract void setRange(int i, int length);
	public final void addChangeListener(ChangeListener l) {
		listeners.add(ChangeListener.class, l);
	}
	private void removeChangeListener(ChangeListener l) {
		listeners.remove(ChangeListener.class, l);
	}
	public final void addActionListener(ActionListener l) {
		listeners.add(ActionListener.class, l);
	}
	private void removeActionListener(ActionListener l) {
		listeners.remove(ActionListener.class, l);
	}
	
	/**
	 * Recomputes whether the view is actionable before and after notifying change listeners.
	 */
	protected final void updateActionState() {
		actionable = computeActionable();
		Object[] ll = listeners.getListenerList();
		// EventListenerList stores class and listener pairs, so the loop steps by two from the
		// last pair and notifies the newest listener first.
		for (int i = ll.length - 2; i >= 0; i -= 2) {
			if (ll[i] == ChangeListener.class) {
				if (changeEvent == null) {
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) ll[i+1]).stateChanged(changeEvent);
			}
		}
		
		// Recomputed after the listeners have run, since they may have changed the selection or
		// the cache.
		actionable = computeActionable();
	}

	private boolean computeActionable() {
		if (dataSource instanceof com.xk72.charles.gui.session.cache.NodeCache) {
			com.xk72.charles.gui.session.cache.NodeCache cache = (com.xk72.charles.gui.session.cache.NodeCache) dataSource;
			// While the cache is updating, the previous value is kept instead of being recomputed.
			if (cache.isUpdating()) {
				return actionable;
			}
			else {
				Object[] selectedNode = getSelectedNodes();
				if ((selectedNode != null) && (selectedNode.length == 1)) {
					ModelNode node = (ModelNode) selectedNode[0];
					// True only for exactly one selected node that is not an EditableTransaction
					// and sits at the cache's last index; for example, in a cache of size 5 the
					// node must be at index 4.
					if (!(node instanceof EditableTransaction) && (cache.indexOfNode(node) == (cache.size() - 1))) {
						return true;
					}
				}
			}
		}	
		// Any other data source, and any other selection, is not actionable.
		return false;
	}
	
	public final void fireActionPerformed(ActionEvent e) {
		Object[] ll = listeners.getListenerList();
		for (int i = ll.length - 2; i >= 0; i -= 2) {
			if (ll[i] == ActionListener.class) {
				((ActionListener) ll[i+1]).actionPerformed(e);
			}
		}
	}

	
}
