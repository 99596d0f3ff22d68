/*
 * A pass-through table model: every call goes to the wrapped model, and the wrapper listens to it
 * so each change event is re-fired to its own listeners. Subclasses can override the row methods
 * to map view rows to model rows.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model that passes everything to another model and forwards its events; subclasses
 * remap the rows.
 */
public class TableMap extends AbstractTableModel implements TableModelListener {
	protected TableModel model;

	public TableModel getModel() {
		return model;
	}

	public void setModel(TableModel model) {
		// The old model is unhooked first, so it stops forwarding events once replaced.
		if (this.model != null) {
			this.model.removeTableModelListener(this);
		}
		this.model = model;
		model.addTableModelListener(this);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return model.getValueAt(row, column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, row, column);
	}

	@Override
	public int getRowCount() {
		// Row and column counts are 0 with no model; the other accessors need setModel to have
		// been called first.
		return model == null ? 0 : model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return model == null ? 0 : model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(row, column);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		fireTableChanged(e);
	}
}
