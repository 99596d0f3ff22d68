/*
 * Holds the tree root and a listener list for a tree-table model, with defaults under which no
 * cell is editable and column 0 is the tree column; subclasses give getChild, getChildCount and
 * the column values. Each fire method wraps its arguments in one TreeModelEvent and delivers it to
 * each registered TreeModelListener.
 */
package com.xk72.charles.gui.lib.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base tree-table model: keeps the root and the listeners, and fires the tree model events.
 * Subclasses supply the children and the column values.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {
	protected Object root;
	protected EventListenerList listenerList = new EventListenerList();

	public AbstractTreeTableModel(Object root) {
		this.root = root;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public boolean isLeaf(Object node) {
		// A node is a leaf exactly when it has no children, so a node whose children are all
		// removed turns into a leaf.
		return getChildCount(node) == 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Linear search calling equals() on each stored child, so the first equal child wins and
		// -1 means none was found.
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i).equals(child)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// Column 0 reports TreeTableModel.class and every other column Object.class.
		return column == 0 ? TreeTableModel.class : Object.class;
	}

	@Override
	public boolean isCellEditable(Object node, int column) {
		return false;
	}

	@Override
	public void setValueAt(Object value, Object node, int column) {
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	public void fireNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		// getListeners returns an array snapshot, so a listener added or removed during delivery
		// does not affect this round.
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class)) {
			l.treeNodesChanged(e);
		}
	}

	/**
	 * Same as fireNodesChanged under another name.
	 */
	public void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		fireNodesChanged(source, path, childIndices, children);
	}

	public void fireNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class)) {
			l.treeNodesInserted(e);
		}
	}

	public void fireNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class)) {
			l.treeNodesRemoved(e);
		}
	}

	/**
	 * The child indices and children are passed into the event unchanged, as in the other fire
	 * methods.
	 */
	public void fireStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class)) {
			l.treeStructureChanged(e);
		}
	}
}
