/*
 * Tree table for diff results that colours each row from the DiffTreeTableModel state of its node.
 * Added, removed and changed states get the fixed colours from DiffLineCellRenderer, with darker
 * variants when selected. Other rows get the look-and-feel table colours. The model must be a
 * DiffTreeTableModel, or the cast in prepareRenderer fails.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.awt.Component;

import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class DiffJTreeTable extends JTreeTable {
	public DiffJTreeTable(TreeTableModel treeTableModel) {
		super(treeTableModel);
		prepareStyle();
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer,
									 int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		DiffTreeTableModel treeTableModel = (DiffTreeTableModel) getTreeTableModel();

		// While printing, rows count as unselected, so printed output never uses the selection
		// colours.
		boolean printing = isPaintingForPrint();
		boolean selected = false;
		if (!printing && isRowSelected(row)) {
			selected = true;
		}
		Object node = nodeForRow(row);
		switch (treeTableModel.getState(node)) {
			case 1:
				if (selected) {
					component.setBackground(DiffLineCellRenderer.addedSelectedColor);
				} else {
					component.setBackground(DiffLineCellRenderer.addedColor);
				}
				break;
			case 2:
				if (selected) {
					component.setBackground(DiffLineCellRenderer.removedSelectedColor);
				} else {
					component.setBackground(DiffLineCellRenderer.removedColor);
				}
				break;
			case 3:
				if (selected) {
					component.setBackground(DiffLineCellRenderer.changedSelectedColor);
				} else {
					component.setBackground(DiffLineCellRenderer.changedColor);
				}
				break;
			// State 99 rows show a brighter changed colour while collapsed; once expanded, they
			// fall back to the plain table colours.
			case 99:
				if (!tree.isExpanded(row)) {
					component.setBackground(DiffLineCellRenderer.changedColor.brighter());
				} else if (selected) {
					component.setBackground(UIManager.getColor("Table.selectionBackground"));
				} else {
					component.setBackground(UIManager.getColor("Table.background"));
				}
				break;
			default:
				if (selected) {
					component.setBackground(UIManager.getColor("Table.selectionBackground"));
				} else {
					component.setBackground(UIManager.getColor("Table.background"));
				}
				break;
		}
		return component;
	}

	/**
	 * Called from the constructor; it clears the tree's Quaqua style property and, under the
	 * Quaqua look and feel, makes the tree non-opaque.
	 */
	public void prepareStyle() {
		getTree().putClientProperty("Quaqua.Tree.style", null);
		if (UIUtils.isQuaqua()) {
			getTree().setOpaque(false);
		}
	}
}
