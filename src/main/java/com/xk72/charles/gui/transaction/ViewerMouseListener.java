/*
 * Opens one viewer's own popup menu for the owning combined view's current transaction when a
 * press or release is the platform's popup trigger.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ViewerMouseListener extends MouseAdapter
{

    ViewerMouseListener(CombinedViewPanel combinedviewpanel, TransactionViewer transactionviewer)
    {
        owner = combinedviewpanel;
        viewer = transactionviewer;
    }

    @Override
    public final void mousePressed(MouseEvent mouseevent)
    {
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
        // Unlike PanelMouseListener, this asks the viewer itself for the menu, so each viewer
        // chooses its own actions.
        TransactionViewerPopupMenu transactionviewerpopupmenu = viewer.getPopupMenu(owner.transaction);
        transactionviewerpopupmenu.show(mouseevent);
    }

    private TransactionViewer viewer;
    private CombinedViewPanel owner;
}
