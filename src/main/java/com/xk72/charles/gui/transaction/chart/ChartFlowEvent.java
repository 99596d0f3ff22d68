/*
 * Holds one timed segment of a transaction for the flow chart: the transaction, its flow type,
 * start and end times and byte size, all fixed at construction. Events sort by start time alone,
 * so two events starting together compare as equal whatever their type.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

/**
 * A single event of one transaction in the flow chart.
 */
final class ChartFlowEvent implements Comparable {
    public final Transaction transaction;
    public final ChartFlowTableModel.FlowType type;
    public final long startTime;
    public final long endTime;
    public final long size;

    public ChartFlowEvent(final Transaction ptransaction, final ChartFlowTableModel.FlowType ptype, final long pstart, final long pend, final long psize) {
        transaction = ptransaction;
        type = ptype;
        startTime = pstart;
        endTime = pend;
        size = psize;
    }

    private int compareByStart(final ChartFlowEvent pother) {
        return Long.compare(this.startTime, pother.startTime);
    }

    @Override
    public final int compareTo(final Object o) {
        // The cast means every compared object must be a ChartFlowEvent, or a ClassCastException
        // is thrown.
        return compareByStart((ChartFlowEvent) o);
    }
}
