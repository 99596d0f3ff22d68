/*
 * Represents one transaction as a bar measured in bytes instead of time. The bar runs from zero to
 * the total response size, on a scale from zero to the model's largest size, and the labels format
 * that byte count.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class ChartSizeItem extends TimelineRowBase {
    private ChartSizeTableModel model;

    public ChartSizeItem(final ChartSizeTableModel model) {
        this.model = model;
    }

    @Override
    public final void loadTransaction(final Transaction _transaction) {
        startTime = 0;
        endTime = _transaction.getTotalResponseSize();
        minStart = 0;
        maxEnd = model.maxSize;
        // The row counts as ongoing while the transaction has no end time yet.
        ongoing = (_transaction.getEndTime() == null);
    }

    @Override
    public final String getTimelineLabel() {
        final StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Size ");   // i18n
        // endTime holds a byte count here, not a time.
        stringBuffer.append(model.formatter.formatSizeLong(endTime));
        return stringBuffer.toString();
    }

    @Override
    public final String getDurationLabel() {
        return model.formatter.formatSizeShort(endTime);
    }

}
