package com.xk72.charles.gui.lib.treetable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Tree-table model over a tree of DefaultTreeTableNode (or other TreeNode) rows. The first column
 * added is the tree column; the others show the nodes' values.
 */
public class TreeTableRow extends AbstractTreeTableModel {
	private final List<String> columnNames = new ArrayList<String>();
	private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();

	public TreeTableRow(Object root) {
		super(root);
	}

	public void addColumn(String name) {
		addColumn(name, Object.class);
	}

	public void addColumn(String name, Class<?> columnClass) {
		columnNames.add(name);
		columnClasses.add(columnClasses.isEmpty() ? TreeTableModel.class : columnClass);
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columnClasses.get(column);
	}

	@Override
	public Object getValueAt(Object node, int column) {
		if (column == 0) {
			return node;
		}
		if (node instanceof DefaultTreeTableNode) {
			return ((DefaultTreeTableNode) node).getColumnValue(column);
		}
		return null;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((TreeNode) parent).getChildAt(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return ((TreeNode) parent).getIndex((TreeNode) child);
	}

	public void fireNodesInserted(Object[] path, Object[] children) {
		Object parent = path[path.length - 1];
		int[] indices = new int[children.length];
		for (int i = 0; i < children.length; i++) {
			indices[i] = getIndexOfChild(parent, children[i]);
		}
		fireNodesInserted(this, path, indices, children);
	}

	public void fireNodesRemoved(Object[] path, int[] childIndices, Object[] children) {
		fireNodesRemoved(this, path, childIndices, children);
	}

	/**
	 * Announces that the values of all the nodes may have changed.
	 */
	public void refreshNodes() {
		refreshNodes(new Object[] { root });
	}

	private void refreshNodes(Object[] path) {
		Object parent = path[path.length - 1];
		int count = getChildCount(parent);
		if (count == 0) {
			return;
		}
		int[] indices = new int[count];
		Object[] children = new Object[count];
		for (int i = 0; i < count; i++) {
			indices[i] = i;
			children[i] = getChild(parent, i);
		}
		fireNodesChanged(this, path, indices, children);
		for (Object child : children) {
			Object[] childPath = new Object[path.length + 1];
			System.arraycopy(path, 0, childPath, 0, path.length);
			childPath[path.length] = child;
			refreshNodes(childPath);
		}
	}

	/**
	 * Announces that the children of the root's children may have changed; the root's own
	 * children and their expansion are kept.
	 */
	public void refreshTable() {
		for (int i = 0; i < getChildCount(root); i++) {
			fireStructureChanged(this, new Object[] { root, getChild(root, i) }, null, null);
		}
	}

	/**
	 * Announces that the whole tree may have changed.
	 */
	public void fireModelChanged() {
		fireStructureChanged(this, new Object[] { root }, null, null);
	}
}
