/*
 * A split view titled "Response" that passes its two viewer lists to SplitViewPanel. It keeps its
 * divider position under its own key and opens a plain TransactionViewerPopupMenu for the
 * transaction.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.Transaction;

import java.util.List;

public final class SeparateResponsePanel extends SplitViewPanel
{

    public SeparateResponsePanel(List<TransactionViewer> list, List<TransactionViewer> list1, boolean flag)
    {
        // The superclass receives false whatever flag is given.
        super("Response", list, list1, false);
    }

    @Override
    protected final String getDividerKey()
    {
        return "TransactionViewPanel.responseSplitPane.dividerLocation";
    }

    @Override
    protected final TransactionViewerPopupMenu createPopupMenu(Transaction transaction)
    {
        return new TransactionViewerPopupMenu(transaction);
    }

    @Override
    protected final int getHeader()
    {
        return 2;
    }

    private static final String RESPONSE_DIVIDER_KEY = "TransactionViewPanel.responseSplitPane.dividerLocation";
}
