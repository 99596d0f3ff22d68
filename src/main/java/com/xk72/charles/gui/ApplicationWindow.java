/*
 * Tracks the Transactions of one session in a list and, once the count exceeds the configured
 * maxTransactions, removes the earliest entries not marked with DONT_EXPIRE_KEY from the model.
 * setLimit turns tracking on by snapshotting and sorting the session's transactions and
 * registering as a descendant listener, and turns it off for zero or negative limits. Model
 * additions append to the list and schedule a trim through BackgroundTasks, and removals drop the
 * entry.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.session.cache.NodeComparator;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.ConfigPropertyBinding;
import com.renleto.util.BackgroundTasks;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the number of transactions in a session within the configured maximum,
 * removing expendable transactions once it is exceeded.
 */
public final class ApplicationWindow implements ModelDescendantListener, PropertyChangeListener {
    /**
     * A node with any non-null value under this property is skipped by removeExpendable, so
     * trimming never removes it.
     */
    private static String DONT_EXPIRE_KEY = "RecordingLimitListener.DontExpire";

    /**
     * Guarded by its own monitor; after enabling it is in NodeComparator order, later additions
     * are appended, and removeExpendable scans from the front.
     */
    final List<Transaction> transactions = new ArrayList<Transaction>();
    /**
     * Zero means tracking is off; negative values are stored as zero.
     */
    int limit;
    private final Session session;
    private final ConfigPropertyBinding maxTransactionsBinding;

    public ApplicationWindow(Session session) {
        super();
        this.session = session;

        final RecordingConfiguration recordingConfiguration = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration();
        setLimit(recordingConfiguration.getMaxTransactions());
        maxTransactionsBinding = new ConfigPropertyBinding(recordingConfiguration, this);
        recordingConfiguration.addPropertyChangeListener("maxTransactions", maxTransactionsBinding);
    }

    /**
     * Removes the maxTransactions binding before setLimit(0), so later changes to that setting no
     * longer reach this instance.
     */
    public synchronized void stopTracking() {
        final RecordingConfiguration recordingConfiguration = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration();
        recordingConfiguration.removePropertyChangeListener("maxTransactions", maxTransactionsBinding);
        setLimit(0);
    }

    /**
     * Example: going from 0 to 500 clears and rebuilds the list from the session and registers the
     * listener; going from 500 to 300 only schedules a trim; going to 0 or -1 unregisters and
     * clears.
     */
    private synchronized void setLimit(final int limit) {
        int previousLimit = this.limit;
        this.limit = limit > 0 ? limit : 0;

        if (limit > 0) {
            if (previousLimit == 0) {
                // enabling
                synchronized (transactions) {
                    transactions.clear();
                }

                // The snapshot and the listener registration share one hold on the session's
                // monitor, so code that changes the session under that monitor cannot slip in
                // between them.
                synchronized (session) {
                    addTransactions(session);
                    Collections.sort(transactions, new NodeComparator());

                    scheduleTrim();
                    session.addModelDescendantListener(this);
                }
            } else {
                scheduleTrim();
            }
        } else {
            session.removeModelDescendantListener(this);
            synchronized (transactions) {
                transactions.clear();
            }
        }
    }

    private void scheduleTrim() {
        BackgroundTasks.execute(new DeferredFrameCaller(this));
    }

    /**
     * Removes expendable transactions until the session is back within the limit.
     */
    void trimToLimit() {
        // Example: limit 3 with five entries where the first is marked removes the second and
        // third, leaving three; if every remaining entry is marked, removeExpendable returns null
        // and the loop stops above the limit.
        if (limit > 0) {
            while (transactions.size() > limit) {
                ModelNode modelNode = removeExpendable();
                if (modelNode == null) break;

                // The node is already out of the list here, so a removal event that reaches
                // removeTransaction finds nothing left to remove.
                modelNode.remove();
            }
        }
    }

    /**
     * Returns null when the list is empty or every entry is marked.
     */
    final ModelNode removeExpendable() {
        synchronized (transactions) {
            ModelNode modelNode;
            for (int i = 0; i < transactions.size(); i++) {
                modelNode = (ModelNode) transactions.get(i);

                if (modelNode.getProperty(DONT_EXPIRE_KEY) == null) {
                    transactions.remove(i);
                    return modelNode;
                }
            }
        }

        return null;
    }

    private void addTransaction(Transaction transaction) {
        synchronized (transactions) {
            transactions.add(transaction);
        }
    }

    private void removeTransaction(Transaction transaction) {
        synchronized (transactions) {
            transactions.remove(transaction);
        }
    }

    /**
     * Walks the tree depth-first, locking each non-transaction node while its children are read;
     * children of a Transaction are not visited.
     */
    private void addTransactions(ModelNode node) {
        if (node instanceof Transaction) {
            addTransaction((Transaction) node);
        } else {
            // recurse
            synchronized (node) {
                List<ModelNode> children = node.getChildren();
                for (ModelNode aChildren : children) {
                    addTransactions(aChildren);
                }
            }
        }
    }

    /**
     * @see ModelDescendantListener#modelDescendantAdded(com.xk72.charles.model.ModelEvent)
     */
    public synchronized void modelDescendantAdded(ModelEvent event) {
        // Only Transaction subjects are tracked, and each one added schedules a trim.
        if (event.getSubject() instanceof Transaction) {
            addTransaction((Transaction) event.getSubject());
            scheduleTrim();
        }
    }

    /**
     * @see ModelDescendantListener#modelDescendantChanged(com.xk72.charles.model.ModelEvent)
     */
    public void modelDescendantChanged(ModelEvent event) {
    }

    /**
     * @see ModelDescendantListener#modelDescendantRemoved(com.xk72.charles.model.ModelEvent)
     */
    public synchronized void modelDescendantRemoved(ModelEvent event) {
        if (event.getSubject() instanceof Transaction) {
            removeTransaction((Transaction) event.getSubject());
        }
    }

    public final void propertyChange(PropertyChangeEvent event) {
        // The new value must be a non-null Integer; it goes through setLimit, so zero or less
        // turns tracking off.
        setLimit(((Integer) event.getNewValue()).intValue());
    }
}
