/*
 * Captures a TreeTableModel as a flat list of nodes in depth-first pre-order. Each node holds its
 * model object, parent, depth and child index, plus every column value, read once when the node is
 * created.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.util.ArrayList;
import java.util.List;

public final class TreeSnapshotNode {
	final Object userObject;
	private final TreeSnapshotNode parent;
	final int depth;
	private final int childIndex;
	final Object[] values;

	public static List<TreeSnapshotNode> snapshot(TreeTableModel model) {
		List<TreeSnapshotNode> results = new ArrayList<TreeSnapshotNode>();
		Object root = model.getRoot();
		// The root gets child index -1, no parent and depth 0.
		collectNodes(new TreeSnapshotNode(root, null, -1, model), results, model);
		return results;
	}

	private static void collectNodes(final TreeSnapshotNode node, final List<TreeSnapshotNode> results, final TreeTableModel model) {
		results.add(node);
		int numChildren = model.getChildCount(node.userObject);
		for (int i = 0; i < numChildren; i++) {
			// Each child is added right after its parent and before its later siblings, so root R
			// with children A (which has child A1) and B gives the list R, A, A1, B. The recursion
			// goes as deep as the tree.
			TreeSnapshotNode cs = new TreeSnapshotNode(model.getChild(node.userObject, i), node, i, model);
			collectNodes(cs, results, model);
		}
	}

	private TreeSnapshotNode(Object node, TreeSnapshotNode pnode, int childIndex, TreeTableModel model) {
		this.userObject = node;
		this.parent = pnode;
		this.childIndex = childIndex;
		this.depth = parent != null ? parent.depth + 1 : 0;

		int numCols = model.getColumnCount();
		this.values = new Object[numCols];
		for (int i = 0; i < numCols; i++) {
			Object val = model.getValueAt(node, i);
			this.values[i] = val;
		}
	}

	@Override
	public final String toString() {
		// Prints the user object, a colon and the comma-separated values, for example "root:x,1".
		StringBuffer buffer = new StringBuffer();
		buffer.append(userObject);
		buffer.append(':');
		for (int i = 0; i < this.values.length; i++) {
			buffer.append(this.values[i]);
			if (i + 1 < this.values.length) {
				buffer.append(',');
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns the node's own array, so changes made through it alter the snapshot.
	 */
	public final Object[] getValues() {
		return this.values;
	}

	public final Object getUserObject() {
		return this.userObject;
	}

	public final TreeSnapshotNode getParent() {
		return this.parent;
	}

	private int getChildIndex() {
		return this.childIndex;
	}

	public final int getDepth() {
		return this.depth;
	}
}
