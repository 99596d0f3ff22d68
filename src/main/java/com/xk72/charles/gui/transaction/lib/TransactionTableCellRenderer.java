/*
 * Table cell renderer that keeps the default text and colours and adds a tree icon chosen per
 * transaction, falling back to a generic icon.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.IconManager;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TransactionTableCellRenderer extends DefaultTableCellRenderer {
	
	public TransactionTableCellRenderer() {
		super();
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value instanceof Transaction) {
			String s;
			if ((s = IconManager.transactionIcon((Transaction) value)) != null) {
				setIcon(IconLoader.getIcon(s, "tree"));
			} else {
				setIcon(IconLoader.getIcon("generic", "tree"));
			}
		} else {
			// The renderer component is reused across cells, so the icon must be cleared for
			// values that are not transactions.
			setIcon(null);
		}
		return this;
	}
	
}
