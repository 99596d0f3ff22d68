package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.RowSorter;

/**
 * Mouse handler on the header of a MemoryJTable: notes when the user may be resizing columns,
 * and on the popup trigger offers the column visibility items, Reset Sort and Reset Columns.
 */
final class HeaderMouseHandler extends MouseAdapter {
	final MemoryJTable table;
	final RowSorter<?> sorter;

	HeaderMouseHandler(MemoryJTable table, RowSorter<?> sorter) {
		this.table = table;
		this.sorter = sorter;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Any press counts as a possible resize, so ColumnWidthListener saves width changes until
		// release.
		table.resizingColumns = true;
		// Both press and release are checked because platforms raise the popup trigger on one or
		// the other.
		showPopupIfTriggered(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		table.resizingColumns = false;
		showPopupIfTriggered(e);
	}

	private void showPopupIfTriggered(MouseEvent e) {
		if (!e.isPopupTrigger() || table.columns == null) {
			return;
		}
		JPopupMenu popup = new JPopupMenu();
		new ColumnVisibilityMenu(table).addItemsTo(popup);
		popup.addSeparator();
		// Reset Sort is offered only when there is a sorter.
		if (sorter != null) {
			popup.add(new ResetSortAction(this, "Reset Sort"));
		}
		popup.add(new ResetColumnsAction(this, "Reset Columns"));
		popup.show(e.getComponent(), e.getX(), e.getY());
	}
}
