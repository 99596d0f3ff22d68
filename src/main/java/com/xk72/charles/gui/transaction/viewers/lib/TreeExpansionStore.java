/*
 * Remembers, for each transaction, which visible rows of a tree table's tree were expanded. The
 * map is weak, so entries disappear along with their transactions.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.Transaction;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JTree;

public final class TreeExpansionStore {
	private final Map<Transaction, boolean[]> expandedRows = new WeakHashMap<Transaction, boolean[]>();

	public final void restoreExpansion(Transaction transaction, JTreeTable treeTable) {
		if (treeTable == null) {
			return;
		}
		final boolean[] flags;

		// Rows are replayed by index from the top down. Expanding a row inserts its children below
		// it, so each later index refers to the layout produced by earlier steps, as it did when
		// saved, provided the tree has the same structure.
		if ((flags = this.expandedRows.get(transaction)) != null) {
			final JTree tree;
			tree = treeTable.getTree();

			int i;
			i = 0;
			while (i < flags.length) {
				if (flags[i]) {
					tree.expandRow(i);
				} else {
					tree.collapseRow(i);
				}
				i++;
			}
		}

	}

	public final void saveExpansion(Transaction transaction, JTreeTable treeTable) {
		if (treeTable == null) {
			return;
		}
		final int rowCount;
		final JTree tree;
		tree = treeTable.getTree();
		rowCount = tree.getRowCount();
		boolean[] flags;
		// A tree with no visible rows stores an empty array, which restores as a no-op.
		flags = new boolean[rowCount];
		int i;
		i = 0;
		while (i < rowCount) {
			flags[i] = tree.isExpanded(i);
			i++;
		}
		this.expandedRows.put(transaction, flags);

	}

}
