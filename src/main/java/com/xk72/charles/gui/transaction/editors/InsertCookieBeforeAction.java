/*
 * Swing action that inserts a placeholder cookie at the captured row itself, so the cookie that
 * was there moves down one place; for row 2 the new cookie takes index 2.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class InsertCookieBeforeAction extends AbstractAction {
    final CookieEditor.EditableCookieTableModel tableModel;
    final int row;
    final TablePopupListener owner;

    InsertCookieBeforeAction(TablePopupListener listener, String s,
                           CookieEditor.EditableCookieTableModel model, int i) {
        super(s);
        owner = listener;
        tableModel = model;
        row = i;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        tableModel.addNewCookie(row);
    }
}
