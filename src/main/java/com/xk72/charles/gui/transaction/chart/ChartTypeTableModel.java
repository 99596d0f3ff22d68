/*
 * Groups transactions by the MIME type of their response header and sums size and count per type.
 * It then orders the groups by ChartTypeSizeComparator, reversed, and records the largest and the
 * total group size. Rows map onto these groups, not onto transactions, so row count and cell
 * lookup are overridden. Rows past the last group fall through to the footer.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartTypeTableModel extends AbstractChartTableModel {

    /**
     * Starts as an empty list so the row count is valid before any update.
     */
    private List<ChartTypeRow> types = Collections.emptyList();

    private static final String[] columnNames = new String[] { "Type", "Size" };

    @SuppressWarnings("unchecked")
    private static final Class[] columnClasses = new Class[] { String.class, ChartTypeRowInfo.class };

    long totalSize;
    long maxSize;

    public ChartTypeTableModel() {
        super(columnNames, columnClasses, 1);

        info = new ChartTypeRowInfo(this);
    }

    @Override
    protected void update() {
        Map<String, ChartTypeRow> buckets = new HashMap<String, ChartTypeRow>();

        for (Transaction transaction : transactions) {
            Fields fields = transaction.getResponseHeader();
            // Transactions without a response header are left out of every bucket and every total.
            if (fields != null) {
                String mimeType = BodyDecoder.getMimeType(fields);

                ChartTypeRow bucket = buckets.get(mimeType);
                if (bucket == null) {
                    bucket = new ChartTypeRow(this, mimeType);
                    buckets.put(mimeType, bucket);
                }

                // Example: PNG responses of 100 and 300 bytes and one 50-byte HTML response give
                // buckets of 400 (count 2) and 50 (count 1), so maxSize is 400 and totalSize is
                // 450.
                long size = transaction.getTotalResponseSize();
                bucket.size += size;
                bucket.count++;
            }
        }

        types = new ArrayList<ChartTypeRow>(buckets.values());

        Collections.sort(types, new ChartTypeSizeComparator());
        Collections.reverse(types);

        int l = types.size();

        maxSize = 0;
        totalSize = 0;

        for (int i = 0; i < l; i++) {
            long size = types.get(i).size;
            if (size > maxSize) {
                maxSize = size;
            }
            totalSize += size;
        }
    }

    @Override
    public int getRowCount() {
        return types.size() + footerRows;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex < types.size()) {
            ChartTypeRow bucket = types.get(rowIndex);
            switch (columnIndex)
            {
                case 0:
                    return bucket.mimeType;

                case 1:
                    ((ChartTypeRowInfo) info).setBucket(bucket);
                    return info;
            }
            return bucket;
        } else {
            // Footer rows are numbered from zero after the last group.
            return getFooterValueAt(rowIndex - types.size(), columnIndex);
        }
    }

    @Override
    protected Object getFooterValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Total Size";

            case 1:
                if (totalSize != 0) {
                    return formatter.formatSize(totalSize);
                } else {
                    return null;
                }
        }
        return null;
    }
}
