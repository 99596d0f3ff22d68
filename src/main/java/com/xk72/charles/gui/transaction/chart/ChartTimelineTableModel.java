/*
 * Builds the rows for a timeline chart. Update sorts the transactions with TransactionComparator
 * and finds the earliest start and the latest end; the timeline cells read these through the
 * getters, and the footer turns them into a total duration. A transaction with no end time marks
 * the chart active, and the present time then stands in as the end, so the span grows with each
 * update.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionComparator;

import java.util.Collections;
import java.util.Date;

public class ChartTimelineTableModel extends AbstractChartTableModel {

    private static final String[] columnNames = new String[] { "#", "Resource", "Timeline" };

    @SuppressWarnings("unchecked")
    private static final Class[] columnClasses = new Class[] { Integer.class, Transaction.class, TransactionTimelineRow.class };

    Date minStart;
    Date maxEnd;

    /**
     * True when the last update found an unfinished transaction; the footer then appends an
     * ellipsis to the duration.
     */
    private boolean active;

    private final StringBuilder buf = new StringBuilder();

    public ChartTimelineTableModel() {
        super(columnNames, columnClasses, 1);

        info = new TransactionTimelineRow(this);
    }

    @Override
    protected void update() {
        Collections.sort(transactions, new TransactionComparator());

        int l = transactions.size();
        minStart = null;
        maxEnd = null;
        boolean ongoing = false;
        for (int i = 0; i < l; i++) {
            Transaction transaction = transactions.get(i);
            if (minStart == null || transaction.getStartTime().before(minStart)) {
                minStart = transaction.getStartTime();
            }

            if (transaction.getEndTime() == null) {
                ongoing = true;
            } else {
                if (maxEnd == null || transaction.getEndTime().after(maxEnd)) {
                    maxEnd = transaction.getEndTime();
                }
            }
        }

        if (ongoing) {
            maxEnd = new Date();
            active = true;
        } else {
            active = false;
        }

        // With no transactions both bounds stay null, so the footer cell returns nothing.
        if (minStart == null) {
            minStart = maxEnd;
        }
    }

    @Override
    protected Object getFooterValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 1:
                return "Total Duration";

            case 2:
                if (minStart != null && maxEnd != null) {
                    // The builder is shared across calls, so it is emptied first. Example: a start
                    // at 1000 ms and an end at 3500 ms give a duration of 2500 ms.
                    buf.setLength(0);
                    formatter.appendDuration(buf, maxEnd.getTime() - minStart.getTime());
                    if (active) {
                        buf.append("\u2026");
                    }
                    return buf.toString();
                } else {
                    return null;
                }
        }
        return null;
    }

    public Date getMaxEnd() {
        return maxEnd;
    }

    public Date getMinStart() {
        return minStart;
    }
}
