package com.xk72.charles.gui.session.cache;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TransactionMetrics;
import com.xk72.charles.model.TransactionStartTimes;
import com.xk72.charles.model.Transaction;

import java.util.Comparator;

/**
 * Orders by start time. When that gives a tie, a Transaction sorts before any other node.
 * Any two non-transactions, or any two transactions, that tie on metrics compare as equal.
 */
public final class NodeComparator implements Comparator {

    public final int compare(Object o1, Object o2) {
        ModelNode node1 = (ModelNode) o1;
        ModelNode node2 = (ModelNode) o2;
        // Both arguments must be TransactionMetrics; any other node throws ClassCastException.
        int cmp = TransactionStartTimes.compareStartTimes((TransactionMetrics) node1, (TransactionMetrics) node2);
        if (cmp != 0)
            return cmp;
        if (node1 instanceof Transaction) {
            if (!(node2 instanceof Transaction)) {
                return -1;
            }
        } else {
            if (node2 instanceof Transaction)
                return 1;
        }
        return 0;
    }

    private static int compareNodes(ModelNode node1, ModelNode node2) {
        int cmp = TransactionStartTimes.compareStartTimes((TransactionMetrics) node1, (TransactionMetrics) node2);
        if (cmp != 0)
            return cmp;
        if (node1 instanceof Transaction) {
            if (!(node2 instanceof Transaction)) {
                return -1;
            }
        } else {
            if (node2 instanceof Transaction)
                return 1;
        }
        return 0;
    }
}
