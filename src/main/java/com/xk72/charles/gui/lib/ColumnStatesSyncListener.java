/*
 * Reapplies shared ColumnStates to a MemoryJTable when they change, and offers a static helper
 * that links the scroll bars of two scroll panes through one listener.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JScrollPane;
import javax.swing.table.TableColumnModel;

public class ColumnStatesSyncListener implements ColumnStatesListener {
	private MemoryJTable table;

	ColumnStatesSyncListener(MemoryJTable table) {
		this.table = table;
	}

	@Override
	public final void columnModelChanged(TableColumnModel colModel) {
		// Changes fired with this table's own column model are skipped; the null model sent by a
		// reset always triggers a restore.
		if (colModel != table.getColumnModel()) {
			MemoryJTable.restoreColumnStates(table, table.columnStates);
		}
	}

	public ColumnStatesSyncListener() {
	}
	
	public static void syncScrollBars(JScrollPane leftPane, JScrollPane rightPane) {
		ScrollBarSyncListener sl = new ScrollBarSyncListener(leftPane, rightPane);
		leftPane.getVerticalScrollBar().addAdjustmentListener(sl);
		rightPane.getVerticalScrollBar().addAdjustmentListener(sl);
		leftPane.getHorizontalScrollBar().addAdjustmentListener(sl);
		rightPane.getHorizontalScrollBar().addAdjustmentListener(sl);		
	}
	
}
