/*
 * Swing action that appends a placeholder cookie after the last row by inserting at the current
 * row count, for example at index 4 when there are four cookies.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class InsertNewCookieAction extends AbstractAction {
    final CookieEditor.EditableCookieTableModel tableModel;
    final TablePopupListener owner;

    InsertNewCookieAction(TablePopupListener listener, String s, CookieEditor.EditableCookieTableModel model) {
        super(s);
        owner = listener;
        tableModel = model;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        tableModel.addNewCookie(tableModel.getRowCount());
    }
}
