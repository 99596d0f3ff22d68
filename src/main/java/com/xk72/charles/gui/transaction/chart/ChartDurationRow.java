package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.model.Transaction;

/**
 * Chart row showing one transaction's whole duration as a single bar starting at zero, scaled
 * against the table model's largest duration.
 */
public class ChartDurationRow extends AbstractChartRow {
	private ChartDurationTableModel tableModel;

	public ChartDurationRow(ChartDurationTableModel tab) {
		super();
		tableModel = tab;
	}

	@Override
	public final void setTransaction(Transaction transaction) {
		startTime = 0;
		duration = ChartDurationTableModel.getDuration(transaction);
		offset = 0;
		maxDuration = tableModel.maxDuration;
		// A transaction without an end time is drawn as still running.
		inProgress = (transaction.getEndTime() == null);
	}

	@Override
	public final String getLabel() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Duration ");
		BaseFlag formatter = tableModel.formatter;
		long value = duration;
		BaseFlag whatsFormatterUsed = formatter;
		buffer.append(formatter.appendDuration(new StringBuilder(), value, true).toString());
		return buffer.toString();
	}

	@Override
	public final String getFormattedDuration() {
		return tableModel.formatter.formatDuration(duration);
	}
}
