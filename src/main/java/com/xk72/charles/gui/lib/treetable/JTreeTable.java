package com.xk72.charles.gui.lib.treetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Table whose first column is a tree. The tree is the renderer of the tree column and its visible
 * rows are the rows of the table; both share one selection.
 */
public class JTreeTable extends JTable {
	protected TreeTableCellRenderer tree;
	private final TreeTableModel treeTableModel;
	private final TreeTableModelAdapter adapter;
	private final ListToTreeSelectionModelWrapper selectionWrapper;

	public JTreeTable(TreeTableModel treeTableModel) {
		super();
		this.treeTableModel = treeTableModel;
		tree = new TreeTableCellRenderer(treeTableModel);
		adapter = new TreeTableModelAdapter(treeTableModel, tree, this);
		super.setModel(adapter);

		selectionWrapper = new ListToTreeSelectionModelWrapper();
		tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		setDefaultRenderer(TreeTableModel.class, tree);
		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		tree.setRowHeight(getRowHeight());
	}

	public JTree getTree() {
		return tree;
	}

	public TreeTableModel getTreeTableModel() {
		return treeTableModel;
	}

	/**
	 * The tree node shown in the given row, or null.
	 */
	public Object nodeForRow(int row) {
		return adapter.nodeForRow(row);
	}

	protected boolean isTreeColumn(int column) {
		return getColumnClass(column) == TreeTableModel.class;
	}

	@Override
	public void updateUI() {
		super.updateUI();
		if (tree != null) {
			tree.updateUI();
		}
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (tree != null && tree.getRowHeight() != rowHeight) {
			tree.setRowHeight(rowHeight);
		}
	}

	/**
	 * The rows of the tree changed: the table is told, and the selection is taken again from the
	 * selected tree paths.
	 */
	void treeRowsChanged() {
		if (adapter == null || selectionWrapper == null) {
			return;
		}
		selectionWrapper.updatingListSelectionModel = true;
		try {
			adapter.fireTableDataChanged();
		} finally {
			selectionWrapper.updatingListSelectionModel = false;
		}
		selectionWrapper.resetRowSelection();
	}

	/**
	 * Clicks on a tree handle, or double-clicks on a node that can't be edited, expand or collapse
	 * the node; the tree is only a renderer, so it never gets them itself.
	 */
	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e) && !e.isConsumed()) {
			int row = rowAtPoint(e.getPoint());
			int column = columnAtPoint(e.getPoint());
			if (row >= 0 && column >= 0 && isTreeColumn(column)) {
				int x = e.getX() - getCellRect(row, column, false).x;
				if (isInToggleArea(row, x) || (e.getClickCount() == 2 && !isCellEditable(row, column))) {
					toggleRow(row);
				}
			}
		}
		super.processMouseEvent(e);
	}

	private boolean isInToggleArea(int row, int x) {
		Rectangle bounds = tree.getRowBounds(row);
		if (bounds == null) {
			return false;
		}
		int indent = 20;
		if (tree.getUI() instanceof BasicTreeUI) {
			BasicTreeUI ui = (BasicTreeUI) tree.getUI();
			indent = ui.getLeftChildIndent() + ui.getRightChildIndent();
		}
		return x < bounds.x && x >= bounds.x - indent;
	}

	private void toggleRow(int row) {
		TreePath path = tree.getPathForRow(row);
		if (path == null || treeTableModel.isLeaf(path.getLastPathComponent())) {
			return;
		}
		if (tree.isExpanded(row)) {
			tree.collapseRow(row);
		} else {
			tree.expandRow(row);
		}
	}

	/**
	 * The tree, drawn one row at a time as the renderer of the tree column.
	 */
	public class TreeTableCellRenderer extends JTree implements TableCellRenderer {
		protected int visibleRow;

		public TreeTableCellRenderer(TreeModel model) {
			super(model);
		}

		@Override
		public void setRowHeight(int rowHeight) {
			if (rowHeight > 0) {
				super.setRowHeight(rowHeight);
				if (JTreeTable.this.getRowHeight() != rowHeight) {
					JTreeTable.this.setRowHeight(rowHeight);
				}
			}
		}

		@Override
		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, 0, w, JTreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g) {
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		@Override
		public void fireTreeExpanded(TreePath path) {
			super.fireTreeExpanded(path);
			treeRowsChanged();
		}

		@Override
		public void fireTreeCollapsed(TreePath path) {
			super.fireTreeCollapsed(path);
			treeRowsChanged();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			visibleRow = row;
			return this;
		}
	}

	/**
	 * Tree selection model whose row selection is the selection model of the table: table
	 * selections select the paths of their rows, and path selections select their rows.
	 */
	class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel implements ListSelectionListener {
		boolean updatingListSelectionModel;

		ListToTreeSelectionModelWrapper() {
			listSelectionModel.addListSelectionListener(this);
		}

		ListSelectionModel getListSelectionModel() {
			return listSelectionModel;
		}

		@Override
		public void resetRowSelection() {
			if (!updatingListSelectionModel) {
				updatingListSelectionModel = true;
				try {
					super.resetRowSelection();
				} finally {
					updatingListSelectionModel = false;
				}
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (updatingListSelectionModel) {
				return;
			}
			updatingListSelectionModel = true;
			try {
				int min = listSelectionModel.getMinSelectionIndex();
				int max = listSelectionModel.getMaxSelectionIndex();
				clearSelection();
				if (min != -1 && max != -1) {
					for (int i = min; i <= max; i++) {
						if (listSelectionModel.isSelectedIndex(i)) {
							TreePath path = tree.getPathForRow(i);
							if (path != null) {
								addSelectionPath(path);
							}
						}
					}
				}
			} finally {
				updatingListSelectionModel = false;
			}
		}
	}
}
