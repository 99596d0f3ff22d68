/*
 * Swing action that inserts a placeholder cookie just after the captured row, at row + 1; for row
 * 2 the new cookie lands at index 3 and later rows shift down.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class InsertCookieAfterAction extends AbstractAction {
    final CookieEditor.EditableCookieTableModel tableModel;
    final int row;
    final TablePopupListener owner;

    InsertCookieAfterAction(TablePopupListener listener, String s,
                           CookieEditor.EditableCookieTableModel model, int i) {
        super(s);
        owner = listener;
        tableModel = model;
        row = i;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        tableModel.addNewCookie(row + 1);
    }
}
