/*
 * Models the activity chart as one row per flow bucket rather than per transaction. update turns
 * every request and response flow entry into a ChartFlowEvent, sorts them, and records the
 * earliest start and latest end. The single footer row shows the total span, marked with an
 * ellipsis while any transaction is still running.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Flow;
import com.xk72.charles.model.TimestampedValue;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ChartFlowTableModel extends AbstractChartTableModel
{
	private static final int MAX_BUCKETS_TO_KEEP = 1024;

	/**
	 * Tells each event whether it came from the request flow or the response flow.
	 */
	enum FlowType
	{
		REQUEST, RESPONSE
	}

	private ChartFlowItem flowInfo = new ChartFlowItem(this);
	private boolean active;
	long start, end;
	private ArrayList<ChartFlowEvent> buckets = new ArrayList<ChartFlowEvent>();
	private final StringBuilder buf = new StringBuilder();

	private static final String[] COLUMN_NAMES = new String[]{"#", "Resource", "Activity"};

	private static final Class<?>[] COLUMN_CLASSES = new Class<?>[]{
		Integer.class,
		Transaction.class,
		ChartFlowItem.class};

	public ChartFlowTableModel()
	{
		super(COLUMN_NAMES, COLUMN_CLASSES, 1);
	}

	/**
	 * Collects the flow buckets and the start and end times
	 */
	protected void update()
	{
		int count = transactions.size();

		// Work out when this data set starts and ends
		start = Long.MAX_VALUE;
		end = 0;
		boolean ongoing = false;
		// The previous bucket count is kept so the list can be trimmed after a large set is
		// replaced.
		int orig = buckets.size();
		buckets.clear();
		for (int i = 0; i < count; i++)
		{
			Transaction t = (Transaction) transactions.get(i);
			Date nt;
			if ((nt = t.getEndTime()) == null)
			{
				ongoing = true;
			}
			else if (nt.getTime() > end)
			{
				end = t.getEndTime().getTime();
			}
			if (t.getStartTime().getTime() < start)
			{
				start = t.getStartTime().getTime();
			}

			addFlowBuckets(t, FlowType.REQUEST, t.getRequestFlow());
			addFlowBuckets(t, FlowType.RESPONSE, t.getResponseFlow());
		}

		// Capacity is released only when the old or new count exceeds 1024; for example, going
		// from 5000 buckets to 10 shrinks the backing array.
		if (orig > MAX_BUCKETS_TO_KEEP || buckets.size() > MAX_BUCKETS_TO_KEEP)
		{
			buckets.trimToSize();
		}

		// If any transaction is ongoing we use the current time
		if (ongoing)
		{
			active = true;
			// end becomes the current time, so the footer span keeps growing on each refresh while
			// anything is running.
			end = System.currentTimeMillis();
		}
		else
		{
			active = false;
		}

		Collections.sort(buckets);
	}

	private void addFlowBuckets(Transaction t, FlowType type, Flow flow)
	{
		for (TimestampedValue tv: flow.getData())
		{
			buckets.add(new ChartFlowEvent(t, type, tv.timestamp, tv.startOffset, tv.length));
		}
	}

	/**
	 * Row count is the number of buckets + any footer rows
	 */
	public int getRowCount()
	{
		return buckets.size() + footerRows;
	}

	public Object getValueAt(int row, int col)
	{
		if (row < 0)
		{
			return null;
		}

		// Buckets are read under the same lock that view holds while update rebuilds them.
		synchronized (transactions)
		{
			if (row >= buckets.size())
			{
				return getFooterValueAt(row - buckets.size(), col);
			}

			switch (col)
			{
			case 0:
				return new Integer(row + 1);

			case 1:
				return buckets.get(row).transaction;

			case 2:
				flowInfo.updateFromEvent(buckets.get(row));
				return flowInfo;

			default:
				return null;
			}
		}
	}

	protected Object getFooterValueAt(int row, int col)
	{
		switch (col)
		{
		case 1:
			return "Total Duration";

		case 2:
			// With no transactions, start stays at Long.MAX_VALUE, so the duration is only
			// formatted when the list is non-empty.
			if (transactions.size() > 0)
			{
				buf.setLength(0);
				formatter.appendDuration(buf, end - start);
				if (active)
				{
					buf.append("\u2026");
				}
				return buf.toString();
			}
			break;
		}
		return null;
	}
}
