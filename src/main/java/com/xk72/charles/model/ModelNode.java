/*
 * Base of a tree model whose child lists serialize while parent links are rebuilt on load. Adding,
 * removing or changing a node fires events to the node's own model listeners, then walks from its
 * parent up through every ancestor, firing descendant events to each ancestor's descendant
 * listeners. Structure is guarded by the node's own monitor, and listener lists by a separate
 * lock; the lists are replaced rather than edited, so dispatch reads the volatile fields without
 * locking. Times, sizes, durations and counts are gathered recursively over the children.
 */
package com.xk72.charles.model;

import com.xk72.net.Location;
import com.renleto.util.ObjectUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ModelNode implements Serializable {
	private static final long serialVersionUID = -4687613433043344656L;

	/**
	 * Created on first add, so null means no children. It is the only instance field that is
	 * serialized.
	 */
	protected List<ModelNode> children;
	/**
	 * Volatile so the fire and notify methods can read it without holding the monitor.
	 */
	protected transient volatile ModelNode parent;
	/**
	 * Kept apart from the node's monitor, so listener changes don't wait on tree changes. Being
	 * transient, its initializer is skipped on deserialization, so readObject recreates it.
	 */
	private transient Object lock = new Object();
	private transient volatile List<ModelListener> modelListeners;
	private transient volatile List<ModelDescendantListener> descendantListeners;
	private static com.xk72.lib.EventDispatcher dispatcher = new com.xk72.lib.DefaultEventDispatcher();
	private transient Map<String, Object> properties;

	private static com.xk72.lib.EventListenerInvoker childAddedDispatcher = new ModelChildAddedNotifier();
	private static com.xk72.lib.EventListenerInvoker childRemovedDispatcher = new ChildRemovedDispatcher();
	private static com.xk72.lib.EventListenerInvoker childChangedDispatcher = new ChildChangedDispatcher();
	private static com.xk72.lib.EventListenerInvoker descendantAddedDispatcher = new DescendantAddedDispatcher();
	private static com.xk72.lib.EventListenerInvoker descendantRemovedDispatcher = new DescendantRemovedDispatcher();
	private static com.xk72.lib.EventListenerInvoker descendantChangedDispatcher = new DescendantChangedDispatcher();

	/**
	 * Serializes while holding the node's lock
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException {
		// Holding the monitor keeps the synchronized add and remove methods from changing the
		// children list while it is being written.
		synchronized (this) {
			out.defaultWriteObject();
		}
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Parent links are transient, so each child is pointed back at this node. Listeners and
		// properties come back null.
		if (children != null) {
			for (final Iterator iter = children.iterator(); iter.hasNext();) {
				final ModelNode node = (ModelNode) iter.next();
				node.parent = this;
			}
		}

		lock = new Object();
	}

	/**
	 * Replaces the children list and the property map with copies, so later changes here don't
	 * reach lists this node shared. The child nodes themselves are not copied, and listeners are
	 * cleared.
	 */
	protected void deepClone() {
		if (children != null) {
			children = new ArrayList<ModelNode>(children);
		}
		if (properties != null) {
			properties = new HashMap<String, Object>(properties);
		}

		modelListeners = null;
		descendantListeners = null;
	}

	public synchronized void addChild(final ModelNode node) {
		if (children == null) {
			children = new ArrayList<ModelNode>(1);
		}
		// An equal child is already present, so nothing changes and no event fires; the event
		// fires while this monitor is held.
		if (!children.contains(node)) {
			children.add(node);
			node.setParent(this);
			fireModelListenerModelChildAdded(new ModelEvent(this, node));
		}
	}

	protected synchronized void setParent(final ModelNode parent) {
		// Clearing to null is always allowed; a non-null parent may be set only while none is set.
		if ((parent != null) && (this.parent != null)) {
			throw new IllegalStateException("ModelNode may only have one parent");
		}

		this.parent = parent;
	}

	public synchronized boolean removeChild(final ModelNode node) {
		if (children != null) {
			final boolean result = children.remove(node);
			if (result) {
				node.setParent(null);
				fireModelListenerModelChildRemoved(new ModelEvent(this, node));
			}

			return result;
		} else {
			return false;
		}
	}

	public void clear() {
		ModelNode child;

		// The first child is taken under the lock, but the lock is released before recursing, so
		// the monitor is not held during a child's clear or its events. Each child's subtree is
		// emptied before the child itself is removed.
		while (true) {
			synchronized (this) {
				child = children != null ? (children.isEmpty() ? null : children.get(0)) : null;
			}

			if (child != null) {
				child.clear();
				removeChild(child);
			} else {
				return;
			}
		}
	}

	public void remove() {
		clear();

		// Parent is read once into a local because it is volatile and may change between the check
		// and the call.
		final ModelNode p = parent;
		if (p != null) {
			p.removeChild(this);
		}

		setParent(null);
	}

	public synchronized int size() {
		if (children != null) {
			return children.size();
		} else {
			return 0;
		}
	}

	public synchronized boolean isEmpty() {
		if (children != null) {
			return children.isEmpty();
		} else {
			return true;
		}
	}

	@Override
	public abstract String toString();

	/**
	 * The view reads the live list, so it shows later changes; NodeVisitor iterates it under the
	 * node's monitor.
	 */
	public synchronized List<ModelNode> getChildren() {
		if (children != null) {
			return Collections.unmodifiableList(children);
		} else {
			return Collections.emptyList();
		}
	}

	public ModelNode getParent() {
		return parent;
	}

	// Listener lists are replaced rather than modified in place
	private static <T> List<T> addToList(List<T> list, final T t) {
		// The first listener gets an immutable singleton list.
		if (list == null) {
			return Collections.singletonList(t);
		} else {
			return com.xk72.util.ListUtils.with(list, t);
		}
	}

	private static <T> List<T> removeFromList(List<T> list, final T t) {
		if (list == null) {
			return null;
		}

		// A listener not in the list leaves it unchanged, and removing the last one gives null, so
		// an empty list is always stored as null.
		final int idx = list.indexOf(t);
		if (idx < 0) {
			return list;
		} else {
			if (list.size() == 1) {
				return null;
			} else {
				return com.xk72.util.ListUtils.without(list, t);
			}
		}
	}

	public void addModelListener(final ModelListener l) {
		synchronized (lock) {
			modelListeners = addToList(modelListeners, l);
		}
	}

	public void removeModelListener(final ModelListener l) {
		synchronized (lock) {
			modelListeners = removeFromList(modelListeners, l);
		}
	}

	public void addModelDescendantListener(final ModelDescendantListener l) {
		synchronized (lock) {
			descendantListeners = addToList(descendantListeners, l);
		}
	}

	public void removeModelDescendantListener(final ModelDescendantListener l) {
		synchronized (lock) {
			descendantListeners = removeFromList(descendantListeners, l);
		}
	}

	/**
	 * Own model listeners are notified first, then the ancestor walk starts at the parent, so a
	 * node never gets descendant events about its own children. Example: when N under P under G
	 * gains child C, N's model listeners fire, then the descendant listeners of P, then those of
	 * G.
	 */
	protected void fireModelListenerModelChildAdded(final ModelEvent e) {
		dispatcher.fireEvent(e, childAddedDispatcher, modelListeners);
		final ModelNode p = parent;
		if (p != null) {
			p.notifyDescendantsAdded(e);
		}
	}

	protected void fireModelListenerModelChildRemoved(final ModelEvent e) {
		dispatcher.fireEvent(e, childRemovedDispatcher, modelListeners);
		final ModelNode p = parent;
		if (p != null) {
			p.notifyDescendantsRemoved(e);
		}
	}

	protected void fireModelListenerModelChanged(final ModelEvent e) {
		dispatcher.fireEvent(e, childChangedDispatcher, modelListeners);
		final ModelNode p = parent;
		if (p != null) {
			p.notifyDescendantsChanged(e);
		}
	}

	private void notifyDescendantsAdded(final ModelEvent e) {
		// The walk includes this node, then follows parent links up to the root.
		ModelNode n = this;
		do {
			dispatcher.fireEvent(e, descendantAddedDispatcher, n.descendantListeners);
			n = n.parent;
		} while (n != null);
	}

	private void notifyDescendantsRemoved(final ModelEvent e) {
		ModelNode n = this;
		do {
			dispatcher.fireEvent(e, descendantRemovedDispatcher, n.descendantListeners);
			n = n.parent;
		} while (n != null);
	}

	private void notifyDescendantsChanged(final ModelEvent e) {
		ModelNode n = this;
		do {
			dispatcher.fireEvent(e, descendantChangedDispatcher, n.descendantListeners);
			n = n.parent;
		} while (n != null);
	}

	public void putProperty(final String name, final Object value) {
		putProperty(name, value, false);
	}

	public void putProperty(final String name, final Object value, final boolean notify) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}

		// Values are stored and the change event fired only when the value differs by equalsSafe,
		// so storing the same value again does nothing.
		final Object current = properties.get(name);
		if (!ObjectUtils.equalsSafe(current, value)) {
			properties.put(name, value);
			if (notify) {
				fireModelListenerModelChanged(new ModelEvent(this));
			}
		}
	}

	public Object getProperty(final String name) {
		if (properties != null) {
			return properties.get(name);
		} else {
			return null;
		}
	}

	/**
	 * Removal fires no event, unlike putProperty with notify set.
	 */
	public void removeProperty(final String name) {
		if (properties != null) {
			properties.remove(name);
		}
	}

	public Map<String, Object> getProperties() {
		if (properties != null) {
			return Collections.unmodifiableMap(properties);
		} else {
			return Collections.emptyMap();
		}
	}

	public abstract Location toLocation();

	public synchronized Date getEarliestStartTime() {
		// The earliest non-null child time; a node with no children, or only null times, gives
		// null.
		Date earliest = null;
		for (ModelNode node : getChildren()) {
			final Date childTime = node.getEarliestStartTime();
			if (childTime != null) {
				if (earliest == null || childTime.before(earliest)) {
					earliest = childTime;
				}
			}
		}

		return earliest;
	}

	public synchronized Date getLatestTime() {
		Date latest = null;
		for (ModelNode node : getChildren()) {
			final Date childTime = node.getLatestTime();
			if (childTime != null) {
				if (latest == null || childTime.after(latest)) {
					latest = childTime;
				}
			}
		}

		return latest;
	}

	public synchronized void sortChildren(final boolean recursive) {
		if (children != null) {
			// Sorts in place by start time and fires no event. Recursion runs while this node's
			// monitor is held.
			Collections.sort(children, new StartTimeComparator());

			if (recursive) {
				for (final Iterator iter = getChildren().iterator(); iter.hasNext();) {
					final ModelNode child = (ModelNode) iter.next();
					child.sortChildren(recursive);
				}
			}
		}
	}

	//
	// STATISTICS
	//

	public synchronized long getTotalRequestSize() {
		// Sums the request sizes of all descendants; a node with no children gives 0.
		long totalSize = 0;
		for (final Iterator iter = getChildren().iterator(); iter.hasNext();) {
			final ModelNode child = (ModelNode) iter.next();
			totalSize += child.getTotalRequestSize();
		}

		return totalSize;
	}

	public synchronized long getTotalResponseSize() {
		long totalSize = 0;
		for (final Iterator iter = getChildren().iterator(); iter.hasNext();) {
			final ModelNode child = (ModelNode) iter.next();
			totalSize += child.getTotalResponseSize();
		}

		return totalSize;
	}

	/**
	 * Each child adds its own total, so the sum covers the whole subtree.
	 */
	public synchronized long getTotalSize() {
		long totalSize = 0;
		for (final Iterator iter = getChildren().iterator(); iter.hasNext();) {
			final ModelNode child = (ModelNode) iter.next();
			totalSize += child.getTotalSize();
		}

		return totalSize;
	}

	public synchronized long getDuration() {
		long duration = 0;
		for (final Iterator iter = getChildren().iterator(); iter.hasNext();) {
			final ModelNode child = (ModelNode) iter.next();
			duration += child.getDuration();
		}

		return duration;
	}

	public synchronized long getCount() {
		// Counts this node plus every descendant: a root with two children, each having three
		// leaves, gives 1 + 2 * (1 + 3) = 9.
		long count = 1;
		for (final Iterator iter = getChildren().iterator(); iter.hasNext();) {
			final ModelNode child = (ModelNode) iter.next();
			count += child.getCount();
		}

		return count;
	}
}
