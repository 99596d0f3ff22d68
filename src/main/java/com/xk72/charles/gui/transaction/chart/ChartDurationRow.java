/*
 * Turns a transaction into a timeline row whose bar measures its duration rather than its clock
 * time, scaled against the longest duration held by the shared table model; both labels read that
 * duration back from endTime.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.model.Transaction;

public class ChartDurationRow extends TimelineRowBase {
	private ChartDurationTableModel tableModel;

	public ChartDurationRow(ChartDurationTableModel tab) {
		super();
		tableModel = tab;
	}

	@Override
	public final void loadTransaction(Transaction transaction) {
		// Every row starts at zero, so bar lengths compare directly; a null end time marks the
		// transaction as ongoing.
		startTime = 0;
		endTime = ChartDurationTableModel.getDuration(transaction);
		minStart = 0;
		maxEnd = tableModel.maxDuration;
		ongoing = (transaction.getEndTime() == null);
	}

	@Override
	public final String getTimelineLabel() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Duration ");
		BaseFlag formatter = tableModel.formatter;
		long value = endTime;
		BaseFlag whatsFormatterUsed = formatter;
		buffer.append(formatter.appendDuration(new StringBuilder(), value, true).toString());
		return buffer.toString();
	}

	@Override
	public final String getDurationLabel() {
		return tableModel.formatter.formatDuration(endTime);
	}
}
