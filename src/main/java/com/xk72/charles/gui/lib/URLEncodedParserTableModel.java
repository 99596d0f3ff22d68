/*
 * Presents an EncodedParamSet as a two-column Name and Value table, one row per parameter in the
 * set's order; no cell is editable.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.EncodedParamSet;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only Name / Value table of the decoded parameters of a form-encoded body or query.
 */
public class URLEncodedParserTableModel extends AbstractTableModel {
	private final EncodedParamSet params;

	public URLEncodedParserTableModel(EncodedParamSet params) {
		this.params = params;
	}

	@Override
	public int getRowCount() {
		return params.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		// Any column other than 0 is treated as Value, here and in getValueAt.
		return column == 0 ? "Name" : "Value";
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return String.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return column == 0 ? params.getName(row) : params.getValue(row);
	}
}
