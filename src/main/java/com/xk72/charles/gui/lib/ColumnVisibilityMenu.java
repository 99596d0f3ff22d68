package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableColumn;

/**
 * One check box item per model column of a MemoryJTable; unticking hides the column, ticking
 * shows it again.
 */
final class ColumnVisibilityMenu {
	private final List<JCheckBoxMenuItem> items = new ArrayList<JCheckBoxMenuItem>();

	ColumnVisibilityMenu(MemoryJTable table) {
		for (int i = 0; i < table.columns.length; i++) {
			TableColumn column = table.columns[i];
			// Null entries are skipped, so there may be fewer items than model columns.
			if (column == null) {
				continue;
			}
			// i is a model index; a negative view index means the column is hidden, so its box
			// starts unticked.
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(table.getModel().getColumnName(i), table.convertColumnIndexToView(i) >= 0);
			item.addItemListener(new ColumnVisibilityListener(this, table.getColumnModel(), column));
			items.add(item);
		}
	}

	void addItemsTo(JPopupMenu popup) {
		for (JCheckBoxMenuItem item : items) {
			popup.add(item);
		}
	}
}
