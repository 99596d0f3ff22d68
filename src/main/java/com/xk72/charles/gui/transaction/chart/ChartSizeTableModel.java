/*
 * Builds the rows for a chart of response sizes. Update reorders the shared transaction list by
 * response size, reversing the order the comparator gives, and records the largest and the summed
 * size, which the footer and the size cells read.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Collections;

public class ChartSizeTableModel extends AbstractChartTableModel {

    private static final String[] columnNames = new String[] { "#", "Resource", "Size" };

    @SuppressWarnings("unchecked")
    private static final Class[] columnClasses = new Class[] { Integer.class, Transaction.class, ChartSizeItem.class };

    /**
     * Largest single response size from the last update; zero when there are no transactions.
     */
    long maxSize;

    private long totalSize;

    public ChartSizeTableModel() {
        super(columnNames, columnClasses, 1);

        info = new ChartSizeItem(this);
    }

    @Override
    protected void update() {
        Collections.sort(transactions, new ResponseSizeComparator());
        Collections.reverse(transactions);

        int l = transactions.size();

        totalSize = 0;
        maxSize = 0;

        for (int i = 0; i < l; i++) {
            long size = transactions.get(i).getTotalResponseSize();
            if (size > maxSize) {
                maxSize = size;
            }
            totalSize += size;
        }
    }

    @Override
    protected Object getFooterValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 1:
                return "Total Size";

            case 2:
                // A zero total, from an empty list or only zero-size responses, leaves the cell
                // blank instead of showing a formatted zero.
                if (totalSize != 0) {
                    return formatter.formatSize(totalSize);
                } else {
                    return null;
                }
        }
        return null;
    }
}
