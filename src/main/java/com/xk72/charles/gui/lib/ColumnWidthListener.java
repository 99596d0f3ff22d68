package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.TableColumn;

/**
 * Saves a column's width in the table's column states when the user resizes it.
 */
final class ColumnWidthListener implements PropertyChangeListener {
	private final MemoryJTable table;
	private final TableColumn column;

	ColumnWidthListener(MemoryJTable table, TableColumn column) {
		this.table = table;
		this.column = column;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only widths changed while the header mouse is down are saved. Changes made while the
		// table rearranges columns, or before column states exist, are ignored.
		if ("preferredWidth".equals(evt.getPropertyName()) && table.resizingColumns && !table.changingColumns && table.columnStates != null) {
			MemoryJTable.recordColumnWidth(table, column);
		}
	}
}
