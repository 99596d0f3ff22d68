/*
 * Exposes a transaction popup menu's transaction through the TransactionHolder interface, reading
 * the menu's field on each call.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.transaction.actions.TransactionHolder;
import com.xk72.charles.model.Transaction;

final class TransactionSupplierAdapter implements TransactionHolder {

    private TransactionPopupMenu parentPopupMenu;

    TransactionSupplierAdapter(TransactionPopupMenu parentPopupMenu) {
        this.parentPopupMenu = parentPopupMenu;
    }

    public final Transaction getTransaction() {
        return parentPopupMenu.transaction;
    }
}
