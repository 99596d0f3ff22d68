/*
 * Builds the summary view: a SummaryTableModel wrapped in a TableSorter, shown in a SummaryJTable
 * inside a borderless scroll pane. setNodes hands the chosen nodes to the model, clear empties it,
 * and getComponent returns the scroll pane as the view's widget.
 */
package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableSorter;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.gui.transaction.lib.TransactionDoubleClickListener;
import com.xk72.charles.gui.transaction.lib.TransactionFileNameTableCellRenderer;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

@Deprecated
public class SummaryPanel implements com.xk72.charles.gui.transaction.ModelNodeView {

	private JComponent panel;
	private SummaryTableModel model;

	public SummaryPanel(NodeSelectionListener selector) {
		super();
		model = new SummaryTableModel();
		TableSorter sorter = new TableSorter(model);
		// The table sees the sorter, not the model, so header clicks reorder rows without changing
		// the model.
		JTable table = new SummaryJTable(sorter, "SummaryPanel.TABLE_COLUMN_STATES");
		UIUtils.setFillsViewport(table);
		table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
		table.setShowVerticalLines(false);
		ContainerUtils.applyTableStyle(table);
		// Rows are at least 20 pixels high, keeping the current height if it is larger.
		table.setRowHeight(Math.max(table.getRowHeight(), 20));
		sorter.addMouseListenerToHeaderInTable(table);
		// Double-clicking a row passes its transaction to the selector given to the constructor.
		table.addMouseListener(new TransactionDoubleClickListener(table, selector));
		JScrollPane scroll = new JScrollPane(table);
		UIUtils.removeBorder(scroll);
		// Stores a back reference from the scroll pane to this view, readable through
		// getClientProperty.
		scroll.putClientProperty("myClientProperty", this);
		panel = scroll;
	}

	@Override
	public final void clear() {
		model.clear();
	}

	@Override
	public final Component getComponent() {
		return panel;
	}

	@Override
	public final void setNodes(ModelNode[] node) {
		model.view(node);
	}

	@Override
	public final String getTitle() {
		return "Summary";
	}

	@Override
	public final boolean canShow() {
		return true;
	}

	public SummaryPanel() {}

	private static Object newLocationPatternConfiguration() {
		return new LocationPatternConfiguration();
	}

}
