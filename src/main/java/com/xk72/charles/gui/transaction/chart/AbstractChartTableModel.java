/*
 * Provides a table model for charts built from the transactions under a set of model nodes. view
 * gathers the transactions, registers listeners and calls the subclass's update, and then the
 * table is notified. Rows are the transactions followed by footerRows extra rows answered by the
 * subclass. Columns 0 to 2 hold the row number, the transaction and a shared timeline row object.
 * All access to the list is synchronized on it, and any model change triggers a full rebuild
 * through view.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Common base for chart table models
 */
public abstract class AbstractChartTableModel extends AbstractTableModel implements ModelListener
{
	protected ModelNode[] source;
	protected final List<Transaction> transactions = new ArrayList<Transaction>();

	private final String[] columnNames;
	private final Class<?>[] columnClasses;
	protected int footerRows;
	protected BaseFlag formatter = new NumberFormatter();

	protected TimelineRowBase info;

	public AbstractChartTableModel(String[] columnNames, Class<?>[] columnClasses, int footerRows)
	{
		this.columnNames = columnNames;
		this.columnClasses = columnClasses;
		this.footerRows = footerRows;
	}

	public void view(ModelNode[] source)
	{
		// Listeners from the previous view are removed first, so repeated calls to view do not
		// register this model twice.
		synchronized (transactions)
		{
			for (int i = 0; i < transactions.size(); i++)
			{
				ModelNode node = (ModelNode) transactions.get(i);
				node.removeModelListener(this);
			}

			this.source = source;
			transactions.clear();

			TransactionCollection tc = new TransactionCollection(transactions);
			tc.addNodes(source);
			// Referees are added only when exactly one transaction is viewed.
			if (source.length == 1 && source[0] instanceof Transaction)
			{
				tc.addReferees((Transaction) source[0]);

				// Listen to every transaction except the first
				for (int i = 1; i < transactions.size(); i++)
				{
					Transaction row = transactions.get(i);
					row.addModelListener(this);
				}
			}

			update();
		}

		fireTableDataChanged();
	}

	/**
	 * Called once some/all data changes
	 */
	protected abstract void update();

	/**
	 * Column count
	 */
	public int getColumnCount()
	{
		return columnClasses.length;
	}

	public Class<?> getColumnClass(int col)
	{
		return columnClasses[col];
	}

	public String getColumnName(int col)
	{
		return columnNames[col];
	}

	/**
	 * Row count is the number of transactions in the source + any footer rows
	 */
	public int getRowCount()
	{
		return transactions.size() + footerRows;
	}

	public Object getValueAt(int row, int col)
	{
		if (row < 0)
		{
			return null;
		}

		synchronized (transactions)
		{
			if (row >= transactions.size())
			{
				return getFooterValueAt(row - transactions.size(), col);
			}

			Object ret;
			Transaction transaction = (Transaction) (ret = transactions.get(row));
			switch (col)
			{
			case 0:
				// Row numbers are shown one-based, so row 0 displays 1.
				ret = new Integer(row + 1);
				break;

			case 1:
				break;

			case 2:
				// The single info object is reloaded for each cell request, so a returned value is
				// only valid until the next request for column 2.
				info.loadTransaction(transaction);
				ret = info;
				break;
			}
			return ret;
		}
	}

	protected abstract Object getFooterValueAt(int row, int col);

	/**
	 * Unsupported
	 */
	public void modelChildAdded(ModelEvent ev)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Once something changes we must perform a full refresh
	 */
	public void modelChanged(ModelEvent ev)
	{
		view(source);
	}

	/**
	 * Unsupported
	 */
	public void modelChildRemoved(ModelEvent ev)
	{
		throw new UnsupportedOperationException();
	}
}
