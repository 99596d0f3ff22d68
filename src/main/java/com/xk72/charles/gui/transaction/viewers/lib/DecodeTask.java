package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.model.Transaction;

import javax.swing.SwingUtilities;

/**
 * Builds the view off the event thread and hands it over to the event thread,
 * unless a newer load has replaced this one in the meantime.
 */
final class DecodeTask implements Runnable {
    final Transaction transaction;
    final int tab;
    final AbstractScrollPaneTransactionViewer viewer;

    DecodeTask(AbstractScrollPaneTransactionViewer viewer, Transaction transaction, int tab) {
        this.viewer = viewer;
        this.transaction = transaction;
        this.tab = tab;
    }

    @Override
    public final void run() {
        // This first check skips the costly createView when a newer load has already replaced this
        // task.
        synchronized (viewer.lock) {
            if (viewer.pendingLoad != this) {
                return;
            }
        }

        ViewResult result = viewer.createView(transaction, tab);

        // A newer load may arrive during createView. Only the task still pending publishes its
        // result and clears pendingLoad.
        synchronized (viewer.lock) {
            if (viewer.pendingLoad == this) {
                SwingUtilities.invokeLater(new ShowResultTask(this, result));
                viewer.pendingLoad = null;
            }
        }
    }
}
