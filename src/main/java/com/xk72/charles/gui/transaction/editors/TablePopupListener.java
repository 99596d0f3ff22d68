/*
 * Shows a right-click menu on a cookie table. Over empty space it offers Insert New; over a row it
 * offers Delete, Insert Before and Insert After for that row's model index.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

final class TablePopupListener extends MouseAdapter {

	private JTable table;
	private CookieEditor editor;
	
	TablePopupListener(CookieEditor editor, JTable table) {
		super();

		this.table = table;
	}

	@Override
	public final void mousePressed(final MouseEvent e) {
		// Both press and release are checked because platforms differ in which event is the popup
		// trigger.
		if (e.isPopupTrigger())
			showPopup(e);
	}

	@Override
	public final void mouseReleased(final MouseEvent e) {
		if (e.isPopupTrigger())
			showPopup(e);
	}

	private void showPopup(final MouseEvent e) {
		int viewRow = table.rowAtPoint(e.getPoint());
		// rowAtPoint gives -1 outside any row; otherwise the view index is mapped to the model
		// index so actions reach the right cookie when the table is sorted or filtered.
		final int row = viewRow < 0 ? -1 : table.convertRowIndexToModel(viewRow);
		// The table's model must be an EditableCookieTableModel, or this cast throws.
		final CookieEditor.EditableCookieTableModel model = (CookieEditor.EditableCookieTableModel)table.getModel();

		final JPopupMenu popup = new JPopupMenu();
		if (row < 0)
			popup.add(new InsertNewCookieAction(this, "Insert New", model));
		else {
			popup.add(new DeleteCookieAction(this, "Delete", model, row));
			popup.add(new InsertCookieBeforeAction(this, "Insert Before", model, row));
			popup.add(new InsertCookieAfterAction(this, "Insert After", model, row));
		}
		popup.show((Component)e.getSource(), e.getX(), e.getY());
	}
	
}
