/*
 * Table for a table navigator that sizes its columns from prototype and sample values supplied by
 * AbstractTableNavigator. layoutColumns fits the fixed-content columns to a prototype and then
 * shares the width by weight. getDefaultWidth measures renderers against the header and a sample
 * value. contains widens hit testing to the parent.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.session.tables.TransactionField;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.RowSorter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

class NavigatorJTable extends MemoryJTable {

	private final AbstractTableNavigator navigator;

	NavigatorJTable(final AbstractTableNavigator abstractTableNavigator, final TableModel model, final boolean[] array, final RowSorter<? extends TableModel> sorter, final String tableKey) {
		super(model, array, sorter, tableKey);
		this.navigator = abstractTableNavigator;
	}

	@Override
	protected void layoutColumns() {
		// Size the fixed columns to fit a prototype value
		ContainerUtils.fitColumnWidth(this, TransactionField.ICON.ordinal(), 5, " ", true);
		// Column indexes come from TransactionField ordinals, so these calls assume the model's
		// columns follow that enum's order.
		ContainerUtils.fitColumnWidth(this, TransactionField.HTTP_STATUS.ordinal(), 5, AbstractTableNavigator.defaultInteger, true);
		// "CONNECT" is the prototype string that sets the width of the method column.
		ContainerUtils.fitColumnWidth(this, TransactionField.HTTP_METHOD.ordinal(), 5, "CONNECT", true);
		ContainerUtils.fitColumnWidth(this, TransactionField.REQUEST_TIME.ordinal(), 5, AbstractTableNavigator.defaultDate, true);
		ContainerUtils.fitColumnWidth(this, TransactionField.DURATION.ordinal(), 5, AbstractTableNavigator.defaultLong, true);
		ContainerUtils.fitColumnWidth(this, TransactionField.TOTAL_SIZE.ordinal(), 5, AbstractTableNavigator.defaultSize, true);
		// The remaining columns share the width by the given weights, matched to the parallel
		// array of ordinals.
		ContainerUtils.distributeWidths(this, AbstractTableNavigator.columnOrdinals, AbstractTableNavigator.columnWeights);
	}

	@Override
	protected int getDefaultWidth(final int n) {
		// Transaction columns get a fixed 21 pixels. For other columns, a header measuring 40
		// pixels and a sample cell measuring 58 give max(40, 58) + 5 = 63.
		final Class<?> columnClass = this.getColumnClass(n);
		if (columnClass.equals(Transaction.class)) {
			return 21;
		}
		// Widest of the header and a sample cell value, plus padding
		return Math.max(this.measureRenderer(this.getTableHeader().getDefaultRenderer(), this.getColumnModel().getColumn(n).getHeaderValue()),
				this.measureRenderer(this.getCellRenderer(0, n), AbstractTableNavigator.sampleValueFor(navigator, columnClass))) + 5;
	}

	private int measureRenderer(final TableCellRenderer tcr, final Object val) {
		// Renders the value as an unselected, unfocused cell at row 0, column 0 and takes the
		// preferred width of the component; nothing is painted.
		final Component rendererComponent = tcr.getTableCellRendererComponent(this, val, false, false, 0, 0);
		return rendererComponent.getPreferredSize().width;
	}

	@Override
	public boolean contains(final int n, final int n2) {
		// A point counts as inside when either the table or its parent reports containing it, and
		// the same coordinates are passed to both.
		if (super.contains(n, n2)) {
			return true;
		}
		if (this.getParent() != null && this.getParent().contains(n, n2)) {
			return true;
		}
		return false;
	}
}
