/*
 * Mouse listener that, on a double click over a table row, asks the table's model for that row's
 * transaction and passes it to the selection listener.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

public final class TransactionDoubleClickListener extends MouseAdapter {

    private final JTable table;
    private final NodeSelectionListener selector;

	public TransactionDoubleClickListener(JTable table, NodeSelectionListener selector) {
        super();
        this.table = table;
        this.selector = selector;
    }

	@Override
	public final void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			int selectedRow = table.rowAtPoint(e.getPoint());
			if (selectedRow != -1) {
				// Column -1 asks the model for the row's Transaction itself; a null result selects
				// nothing.
				Transaction t = (Transaction) table.getModel().getValueAt(selectedRow, -1);
				if (t != null) {
					selector.select(t);
				}
			}
		}
	}

}
