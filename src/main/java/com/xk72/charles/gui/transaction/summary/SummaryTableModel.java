/*
 * Table model that lists the transactions under the selected nodes, one row each, followed by
 * three footer rows of totals. view rebuilds the row list and the totals while holding a lock on
 * the list. getValueAt and getComparableValueAt read that list under the same lock, turning each
 * transaction into display text or into a sort key. When a single transaction is selected, its
 * referees are added too and the model listens to them; a change event rebuilds the whole view
 * from the saved source.
 */
package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.gui.lib.ComparableTableModel;
import com.xk72.charles.gui.lib.FooterTableModel;
import com.xk72.charles.model.TransactionTimings;
import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SummaryTableModel extends AbstractTableModel implements ComparableTableModel, FooterTableModel, ModelListener {

	/**
	 * Guarded by its own monitor; view, clear and both getters lock on it.
	 */
	private final List<Transaction> transactions = new ArrayList<Transaction>();
	private ModelNode[] source;
	/**
	 * Number of data rows as of the last rebuild; rows from size onward are footer rows, so
	 * getRowCount is size + 3.
	 */
	private int size;
	private int totalHeaderBytes;
	private int totalBodyBytes;
	private long totalTimes;
    /**
     * Wall-clock span from the earliest start to the latest end; unlike totalTimes, it counts time
     * when transactions overlap only once.
     */
    private long duration;
    
    private static final String[] columnNames = new String[]{"#", "Resource", "Host", "Code", "Mime Type", "Header", "Body", "Time"};
    private static final Class<?>[] columnClasses = new Class<?>[]{Integer.class, Transaction.class, String.class, Integer.class, String.class, String.class, String.class, String.class};
    private final BaseFlag formatter = new NumberFormatter();

	public SummaryTableModel() {
		super();
	}

	public void view(ModelNode[] source) {
        synchronized (transactions) {
            // Detach from the previous rows before the list is replaced, so their change events
            // stop reaching modelChanged.
            for (int i = 0; i < size; i ++) {
                ModelNode node = transactions.get(i);
                node.removeModelListener(this);
            }
            // Kept so modelChanged can rebuild from the same selection.
            this.source = source;
            transactions.clear();
            TransactionCollection collection = new TransactionCollection(transactions);
            collection.addNodes(source);
            if (source.length == 1 && source[0] instanceof Transaction) {
                Transaction transaction = (Transaction) source[0];
                collection.addReferees(transaction);
            	// Starts at index 1, so listeners are attached to every entry after the first.
            	for (int i = 1; i < transactions.size(); i ++) {
            		transactions.get(i).addModelListener(this);
            	}
            }
            size = transactions.size();
            totalHeaderBytes = 0;
            totalBodyBytes = 0;
            totalTimes = 0;
            Date earliest = null;
            Date latest = null;
            for (int i = 0; i < size; i ++) {
                Transaction transaction = (Transaction) transactions.get(i);
                totalHeaderBytes += transaction.getResponseHeaderSize();
                totalBodyBytes += transaction.getResponseSize();
                if (transaction.getStartTime() != null && (earliest == null || transaction.getStartTime().before(earliest))) {
                    earliest = transaction.getStartTime();
                }
                if (transaction.getEndTime() != null && (latest == null || transaction.getEndTime().after(latest))) {
                    latest = transaction.getEndTime();
                }
                // Worked example: if A runs from 0 to 100 ms and B from 50 to 300 ms, totalTimes
                // is 350 while duration below is 300.
                if (transaction.getEndTime() != null && transaction.getStartTime() != null) {
                    totalTimes += transaction.getEndTime().getTime() - transaction.getStartTime().getTime();
                }
            }
            if (earliest != null && latest != null) {
                duration = latest.getTime() - earliest.getTime();
            } else {
            	duration = 0;
            }
        }
		// Fired outside the lock, so table listeners do not run while it is held.
		fireTableDataChanged();
	}

	public void clear() {
		source = null;
        synchronized (transactions) {
            for (int i = 0; i < size; i ++) {
                transactions.get(i).removeModelListener(this);
            }
            transactions.clear();
        }
		// With size at zero only the three footer rows remain, each showing zero totals.
		size = 0;
		totalTimes = 0;
		totalHeaderBytes = 0;
		totalBodyBytes = 0;
		duration = 0;
		fireTableDataChanged();
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		synchronized (transactions) {
			// Footer rows: row size holds per-column totals, size + 1 the header and body bytes
			// together, and size + 2 the overall duration; with 5 transactions these are rows 5, 6
			// and 7.
			if (rowIndex < size) {
				Transaction transaction = (Transaction) transactions.get(rowIndex);
				switch (columnIndex) {
					// Column -1 is not a visible column; it hands back the Transaction itself for
					// callers such as the double-click listener.
					case -1: {
						return transaction;
					}
					case 0: {
						return new Integer(rowIndex + 1);
					}
					case 1: {
						return transaction;
					}
					case 2: {
						 // When the port is -1 only the host is shown; otherwise the port is
						 // appended, as in host:8080.
						 if (transaction.getPort() != -1) {
							return transaction.getHost() + ":" + transaction.getPort();
						 } else {
							return transaction.getHost();
						 }
					}
					case 3: {
						return new Integer(transaction.getResponseStatus());
					}
					case 4: {
						if (transaction.getResponseHeader() != null) {
							return BodyDecoder.getMimeType(transaction.getResponseHeader());
						}
						return null;
					}
					case 5: {
						if (transaction.getResponseHeader() != null) {
							return formatter.formatBytes(transaction.getResponseHeaderSize());
						}
						return null;
					}
					case 6: {
						if (transaction.hasResponseBody()) {
							return formatter.formatBytes(transaction.getResponseSize());
						}
						return null;
					}
					// When either time is missing this case falls through to the final return
					// null.
					case 7: {
						if (transaction.getEndTime() != null && transaction.getStartTime() != null) {
							return formatter.formatDuration(transaction.getEndTime().getTime() - transaction.getStartTime().getTime());
						}
					}
				}
			} else if (rowIndex == size) {
				switch (columnIndex) {
					case 1: {
						return "Total";
					}
					case 5: {
						return formatter.formatBytes(totalHeaderBytes);
					}
					case 6: {
						return formatter.formatBytes(totalBodyBytes);
					}
					case 7: {
						return formatter.formatDuration(totalTimes);
					}
				}
			} else if (rowIndex == size + 1) {
				switch (columnIndex) {
					case 1: {
						return "Grand Total";
					}
					case 6: {
						// Grand Total sits in the Body column but sums header and body bytes.
						return formatter.formatBytes(totalHeaderBytes + totalBodyBytes);
					}
				}
			} else if (rowIndex == size + 2) {
				switch (columnIndex) {
					case 1: {
						return "Duration";
					}
					case 7: {
						return formatter.formatDuration(duration);
					}
				}
			}
		}
		return null;
	}

	@Override
	public int getRowCount() {
		// There are always three footer rows after the data, so an empty model still has three
		// rows.
		return size + getFooterRows();
	}

	@Override
	public int getColumnCount() {
		return 8;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}
	
    @Override
    public int getFooterRows() {
        return 3;
    }
    
    @Override
    public Class<?> getComparableColumnClass(int columnIndex) {
        // Sort keys differ from display values: Resource sorts by file name, and Header, Body and
        // Time sort by number instead of by their formatted text.
        switch (columnIndex) {
            case 1: {
                return String.class;
            }
            case 5: {
                return Integer.class;
            }
            case 6 :
            case 7: {
                return Long.class;
            }
        }
        return getColumnClass(columnIndex);
    }
    
    @Override
    public Object getComparableValueAt(int rowIndex, int columnIndex) {
        synchronized (transactions) {
            // Footer rows return null here, having no sort key.
            if (rowIndex < size) {
                Transaction transaction = (Transaction) transactions.get(rowIndex);
                switch (columnIndex) {
                    case 1: {
                        return transaction.getFileName();
                    }
                    case 5: {
                        if (transaction.getResponseHeader() != null) {
                            return new Integer(transaction.getResponseHeaderSize());
                        }
                        return null;
                    }
                    case 6: {
                        if (transaction.hasResponseBody()) {
                            return new Long(transaction.getResponseSize());
                        }
                        return null;
                    }
                    case 7: {
                        // Time sorts by TransactionTimings.getTotalDuration, not by the
                        // end-minus-start value that is displayed.
                        return TransactionTimings.getTotalDuration(transaction, null);
                    }
                    default: {
                        // Other columns sort by the value shown, such as the row number or the
                        // host.
                        return getValueAt(rowIndex, columnIndex);
                    }
                }
             }
        }
        return null;
    }

	@Override
	public void modelChildAdded(ModelEvent evt) {
		// Child additions and removals are not handled and throw UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public void modelChanged(ModelEvent evt) {
		// Any change to a listened transaction rebuilds all rows and totals from the saved source.
		view(source);
	}

	@Override
	public void modelChildRemoved(ModelEvent evt) {
		throw new UnsupportedOperationException();
	}
							
}
