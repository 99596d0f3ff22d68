/*
 * Shows a right-click menu on the cookie tree table. Over empty space it offers Insert New; over a
 * row holding a cookie it offers Insert After, Insert Before and Delete. After an insert, the new
 * cookie's node is expanded so its properties show.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.lib.cookies.SetCookie;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

final class TreeTablePopupListener extends MouseAdapter {

	final JTreeTable treeTable;
	private SetCookieEditor editor;
	
	TreeTablePopupListener(SetCookieEditor editor, final JTreeTable treeTable) {
		super();

		this.treeTable = treeTable;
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
		// The tree table's model must be a CookieTableModel, or this cast throws.
		final CookieTableModel treeTableModel = (CookieTableModel)treeTable.getTreeTableModel();
		final int row = treeTable.rowAtPoint(e.getPoint());

		final JPopupMenu popup = new JPopupMenu();
		if (row < 0)
			popup.add(new AbstractAction("Insert New") {
				public void actionPerformed(ActionEvent e) {
					final Object cookie = treeTableModel.addCookie();
					final Object root = treeTableModel.getRoot();
					// The path holds only the root and the new cookie, so the cookie is expanded
					// as a direct child of the root.
					treeTable.getTree().expandPath(new TreePath(new Object[] { root, cookie }));
				}
			});
		else {
			// The cookie is captured when the menu is built, so each action works on that object.
			// A null value adds no items.
			final SetCookie cookie = (SetCookie)treeTable.getValueAt(row, -1);
			if (cookie != null) {
				popup.add(new AbstractAction("Insert After") {
					public void actionPerformed(ActionEvent e) {
						final Object newCookie = treeTableModel.insertCookieAfter(cookie);
						final Object root = treeTableModel.getRoot();
						treeTable.getTree().expandPath(new TreePath(new Object[] { root, newCookie }));
					}
				});
				popup.add(new AbstractAction("Insert Before") {
					public void actionPerformed(ActionEvent e) {
						final Object newCookie = treeTableModel.insertCookieBefore(cookie);
						final Object root = treeTableModel.getRoot();
						treeTable.getTree().expandPath(new TreePath(new Object[] { root, newCookie }));
					}
				});
				popup.add(new AbstractAction("Delete") {
					public void actionPerformed(ActionEvent e) { treeTableModel.removeCookie(cookie); }
				});
			}
		}
		// The menu is shown even when no item was added.
		popup.show((Component)e.getSource(), e.getX(), e.getY());
	}
	
}
