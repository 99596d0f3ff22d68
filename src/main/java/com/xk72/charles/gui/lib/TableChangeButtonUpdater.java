package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Re-checks the Remove button after the rows change: it is enabled only while a removable row is
 * selected in an enabled table.
 */
final class TableChangeButtonUpdater implements TableModelListener {
	private final JButton button;
	private final JTable table;

	TableChangeButtonUpdater(JButton button, JTable table) {
		this.button = button;
		this.table = table;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		button.setEnabled(table.isEnabled() && DialogPlacement.hasSelection(table));
	}
}
