/*
 * Handles the user switching tabs in the value formatter. It releases the current viewer, shows
 * the viewer for the transaction and side, and keeps the tabbed pane on that viewer's component.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TabChangeListener
    implements ChangeListener
{

    TabChangeListener(ValueFormatter valueformatter)
    {
        owner = valueformatter;
    }

    @Override
    public final void stateChanged(ChangeEvent changeevent)
    {
        // Events are ignored while the owner is updating or has no transaction, so rebuilding the
        // tabs does not re-enter this path.
        if(owner.transaction == null || owner.updating)
            return;
        // A tab the user picks is kept when the viewers are rebuilt.
        owner.fallbackSelected = false;
        owner.releaseCurrentViewer(false);
        TransactionViewer transactionviewer;
        transactionviewer = owner.showViewer(owner.transaction, owner.viewSide);
        owner.selectViewer(transactionviewer);
        if(owner.tabbedPane.getSelectedComponent() != transactionviewer.getComponent())
            owner.tabbedPane.setSelectedComponent(transactionviewer.getComponent());
    }

    private ValueFormatter owner;
}
