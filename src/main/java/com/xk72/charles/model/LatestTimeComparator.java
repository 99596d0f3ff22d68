/*
 * Orders model nodes by latest time, oldest first, so a node with no time sorts before any node
 * that has one.
 */
package com.xk72.charles.model;

import java.util.Comparator;
import java.util.Date;

final class LatestTimeComparator implements Comparator {
    private static int compareLatestTime(ModelNode n1, ModelNode n2) {
        Date d1 = n1.getLatestTime();
        Date d2 = n2.getLatestTime();

        // The identity test also covers the case where both are null, so two nodes without a time
        // compare equal.
        if (d1 == d2)
            return 0;

        if (d1 == null)
            return -1;

        if (d2 == null)
            return 1;

        return d1.compareTo(d2);
    }

    @Override
    public final int compare(Object v1, Object v2) {
        ModelNode n1 = (ModelNode) v1;
        ModelNode n2 = (ModelNode) v2;

        Date d1 = ((ModelNode) n1).getLatestTime();
        Date d2 = ((ModelNode) n2).getLatestTime();

        if (d1 == d2)
            return 0;

        if (d1 == null)
            return -1;

        if (d2 == null)
            return 1;

        return d1.compareTo(d2);
    }
}
