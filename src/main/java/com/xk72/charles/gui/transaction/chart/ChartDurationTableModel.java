/*
 * Feeds the duration chart. After each view, the transactions are sorted with DurationComparator
 * and then reversed, and the largest total duration is kept so rows can be scaled against it.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionTimings;

import java.util.Collections;

/**
 * TableModel for duration chart
 */
public class ChartDurationTableModel extends AbstractChartTableModel
{
	long maxDuration;

	private static final String[] COLUMN_NAMES = new String[]{"#", "Resource", "Duration"};

	private static final Class<?>[] COLUMN_CLASSES = new Class<?>[]{
		Integer.class,
		Transaction.class,
		ChartDurationRow.class};

	static long getDuration(Transaction transaction)
	{
		return TransactionTimings.getTotalDuration(transaction, Long.valueOf(0));
	}

	public ChartDurationTableModel()
	{
		super(COLUMN_NAMES, COLUMN_CLASSES, 0);

		info = new ChartDurationRow(this);
	}

	/**
	 * Sorts by duration and works out the max duration
	 */
	protected void update()
	{
		Collections.sort(transactions, new DurationComparator());
		Collections.reverse(transactions);

		int count = transactions.size();

		// Work out the max duration
		maxDuration = 0;
		// maxDuration starts at zero, so an empty list or all-zero durations leave it at 0;
		// durations 5, 20 and 10 give 20.
		for (int i = 0; i < count; i++)
		{
			Transaction t = (Transaction) transactions.get(i);
			long dur = getDuration(t);
			if (dur > maxDuration)
			{
				maxDuration = dur;
			}
		}
	}

	protected Object getFooterValueAt(int row, int col)
	{
		return null;
	}
}
