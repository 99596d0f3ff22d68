/*
 * Adapts a content-type bucket to the timeline bar. Each bar starts at zero, runs to the bucket's
 * size and is scaled against the model's largest size, while the labels show its share of the
 * total size.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class ChartTypeRowInfo extends TimelineRowBase
{
	private int count;
	private ChartTypeTableModel model;

	public ChartTypeRowInfo(ChartTypeTableModel model)
	{
		this.model = model;
	}

	@Override
	public final void loadTransaction(Transaction t)
	{
		// Rows are set through setBucket instead
	}

	public final void setBucket(ChartTypeRow row)
	{
		startTime = 0;
		endTime = row.size;
		minStart = 0;
		maxEnd = model.maxSize;
		count = row.count;
	}

	@Override
	public final String getTimelineLabel()
	{
		StringBuffer buf = new StringBuffer();
		// For example, a size of 250 with a total of 1000 passes 0.25 to the percent formatter,
		// followed by the formatted size and the count.
		buf.append(model.formatter.formatPercent(endTime / (double) model.totalSize));
		buf.append(" ");
		buf.append(model.formatter.formatSize(endTime));
		buf.append(" Count ");
		buf.append(count);
		return buf.toString();
	}

	@Override
	public final String getDurationLabel()
	{
		return model.formatter.formatPercent(endTime / (double) model.totalSize) + " (" + model.formatter.formatSizeCompact(endTime) + ")";
	}
}
