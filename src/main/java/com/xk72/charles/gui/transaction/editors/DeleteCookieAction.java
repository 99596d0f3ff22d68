/*
 * Named Swing action that removes the cookie at the row captured when the action was built; owner
 * keeps the TablePopupListener that created it.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeleteCookieAction extends AbstractAction {
    final CookieEditor.EditableCookieTableModel tableModel;
    final int row;
    final TablePopupListener owner;

    DeleteCookieAction(TablePopupListener listener, String s,
                           CookieEditor.EditableCookieTableModel model, int i) {
        super(s);
        owner = listener;
        tableModel = model;
        row = i;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        tableModel.deleteCookie(row);
    }
}
