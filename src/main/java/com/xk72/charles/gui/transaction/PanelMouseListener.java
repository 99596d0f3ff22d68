/*
 * Opens the owning split view's popup menu, built for that view's current transaction, when a
 * mouse press or release is the platform's popup trigger.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PanelMouseListener extends MouseAdapter
{

    PanelMouseListener(SplitViewPanel splitviewpanel)
    {
        owner = splitviewpanel;
    }

    @Override
    public final void mousePressed(MouseEvent mouseevent)
    {
        // Both press and release are checked because platforms differ on which of the two events
        // carries the popup trigger.
        if(mouseevent.isPopupTrigger())
            showPopup(mouseevent);
    }

    @Override
    public final void mouseReleased(MouseEvent mouseevent)
    {
        if(mouseevent.isPopupTrigger())
            showPopup(mouseevent);
    }

    private void showPopup(MouseEvent mouseevent)
    {
        TransactionViewerPopupMenu transactionviewerpopupmenu = owner.createPopupMenu(owner.transaction);
        transactionviewerpopupmenu.show(mouseevent);
    }

    private SplitViewPanel owner;
}
