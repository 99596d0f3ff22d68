package com.xk72.charles.gui.transaction.popups;

import com.xk72.charles.gui.session.popups.TransactionPopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseEvent;

/**
 * Context menu for a transaction shown in a viewer: the transaction items without the session's
 * navigator, focus or location tools. Subclasses add their own items and then call super.prepare.
 */
public class TransactionViewerPopupMenu extends TransactionPopupMenu {

    public TransactionViewerPopupMenu(Transaction transaction) {
        // The three nulls leave out the navigator, focus and location tools.
        super(transaction, null, null, null);
    }

    @Override
    protected void prepare(MouseEvent event) {
        // Always passes false; the mouse event is not used.
        prepare(false);
    }
}
