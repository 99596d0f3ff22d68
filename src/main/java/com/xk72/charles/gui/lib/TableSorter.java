package com.xk72.charles.gui.lib;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A sorter for TableModels. The sorter has a model (conforming to
 * TableModel) and itself implements TableModel. TableSorter does not store or
 * copy the data in the TableModel, instead it maintains an array of (Java)
 * integers which keep track of the sort of the underlying model. The
 * model can be sorted by calling sort(Object) passing in the sorter as a
 * parameter.
 */
public class TableSorter extends TableMap {
	private static final Logger logger = Logger.getLogger(TableSorter.class.getName());

	private int[] indexes;
	private final Vector<Integer> sortingColumns = new Vector<Integer>();
	private boolean ascending = true;
	private int compares;

	public TableSorter() {
		indexes = new int[0];
	}

	public TableSorter(final TableModel model) {
		setModel(model);
	}

	public void setModel(final TableModel model) {
		super.setModel(model);
		reallocateIndexes();
	}

	/**
	 * Nulls sort before any value; numbers compare as doubles, dates by millisecond time, strings
	 * by numeric prefix then text, booleans with false before true, anything else by toString.
	 */
	public int compareRowsByColumn(final int rowA, final int rowB, final int column) {
		final TableModel data = model;

		final Object a;
		final Object b;
		final Class<?> type;

		if (data instanceof ComparableTableModel) {
			a = ((ComparableTableModel) data).getComparableValueAt(rowA, column);
			b = ((ComparableTableModel) data).getComparableValueAt(rowB, column);
			type = ((ComparableTableModel) data).getComparableColumnClass(column);
		} else {
			a = data.getValueAt(rowA, column);
			b = data.getValueAt(rowB, column);
			type = data.getColumnClass(column);
		}

		// Check for nulls
		if (a == null && b == null) {
			return 0;
		}

		if (a == null) {
			return -1;
		}

		if (b == null) {
			return 1;
		}

		// Matches only column classes whose direct superclass is Number, such as Integer or
		// Double; deeper subclasses fall through to the string comparison.
		if (type.getSuperclass() == Number.class) {
			final double aDouble = ((Number) a).doubleValue();
			final double bDouble = ((Number) b).doubleValue();

			if (aDouble < bDouble) {
				return -1;
			} else if (aDouble > bDouble) {
				return 1;
			}

			return 0;
		}

		if (type == Date.class) {
			long one = ((Date) a).getTime();
			long two = ((Date) b).getTime();

			if (one < two) {
				return -1;
			} else if (one > two) {
				return 1;
			}

			return 0;
		}

		if (type == String.class) {
			int compare = 0;
			final String aString = (String) a;
			final String bString = (String) b;
			// First check to see if the start of each String looks
			// numeric
			compare = compareNumericPrefix(aString, bString);
			// Falls back to plain text order when either string lacks a numeric prefix or both
			// prefixes are equal, e.g. "10 KB" vs "9 KB" gives 10 > 9, but "abc" vs "9" compares
			// as text.
			if (compare == 0) {
				compare = aString.compareTo(bString);
			}

			if (compare < 0) {
				return -1;
			} else if (compare > 0) {
				return 1;
			}

			return 0;
		}

		if (type == Boolean.class) {
			final boolean bool1 = ((Boolean) a).booleanValue();
			final boolean bool2 = ((Boolean) b).booleanValue();

			if (bool1 == bool2) {
				return 0;
			} else if (bool1) { // Define false < true
				return 1;
			} else {
				return -1;
			}
		}

		// Otherwise compare the string forms.
		int compare = a.toString().compareTo(b.toString());
		if (compare < 0) {
			return -1;
		} else if (compare > 0) {
			return 1;
		}

		return 0;
	}

	private int compareNumericPrefix(final String left, final String right) {
		int compare = 0;
		final Double d1 = parseLeadingDouble(left);
		final Double d2 = parseLeadingDouble(right);

		if (d1 != null && d2 != null) {
			compare = d1.compareTo(d2);
		}

		return compare;
	}

	/**
	 * Tries the longest prefix first and shortens one character at a time, so "12.5ms" yields
	 * 12.5; a string of length n may cost up to n parse attempts.
	 */
	private static Double parseLeadingDouble(final String s) {
		final int length = s.length();
		for (int i = length; i > 0; i--) {
			try {
				return Double.parseDouble(s.substring(0, i));
			} catch (NumberFormatException ex) {
				// try a shorter prefix
			}
		}

		return null;
	}

	/**
	 * Columns are tie-breakers in list order; descending order negates the first non-zero result,
	 * so equal rows stay in their prior relative order.
	 */
	public int compare(final int row1, final int row2) {
		compares++;
		for (int level = 0; level < sortingColumns.size(); level++) {
			final int column = sortingColumns.elementAt(level).intValue();
			int result = compareRowsByColumn(row1, row2, column);
			if (result != 0) {
				return ascending ? result : -result;
			}
		}

		return 0;
	}

	/**
	 * Resets to identity mapping, discarding any current sort order.
	 */
	public void reallocateIndexes() {
		final int rowCount = model.getRowCount();

		// Set up a new array of indexes with the right number of elements
		// for the new data model.
		indexes = new int[rowCount];

		// Initialise with the identity mapping.
		for (int row = 0; row < rowCount; row++) {
			indexes[row] = row;
		}
	}

	/**
	 * Any model change drops the sort order before passing the event on, since stored indexes may
	 * no longer be valid.
	 */
	public void tableChanged(final TableModelEvent e) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Sorter: tableChanged");
		}
		reallocateIndexes();
		super.tableChanged(e);
	}

	public void checkModel() {
		if (indexes.length != model.getRowCount()) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Sorter not informed of a change in model.");
			}
		}
	}

	public void sort(final Object sender) {
		checkModel();

		compares = 0;
		int rowCount = indexes.length;
		// Footer rows sit at the end of the model and are excluded from the sort range, so they
		// keep their position at the bottom.
		if (model instanceof FooterTableModel) {
			rowCount -= ((FooterTableModel) model).getFooterRows();
		}
		// The clone is the source for the merge and indexes the destination; both must start with
		// the same contents because the recursion swaps their roles at each level.
		shuttlesort((int[]) indexes.clone(), indexes, 0, rowCount);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Compares: " + compares);
		}
	}

	public void n2sort() {
		for (int i = 0; i < getRowCount(); i++) {
			for (int j = i + 1; j < getRowCount(); j++) {
				if (compare(indexes[i], indexes[j]) == -1) {
					swap(i, j);
				}
			}
		}
	}

	// A merge sort which shuttles the values between the two arrays. It
	// requires twice the space of an in-place algorithm, but unlike
	// qsort, it is stable.
	public void shuttlesort(final int from[], final int to[], final int low, final int high) {
		// Ranges of zero or one element are already sorted; high is exclusive.
		if (high - low < 2) {
			return;
		}
		final int middle = (low + high) / 2;
		shuttlesort(to, from, low, middle);
		shuttlesort(to, from, middle, high);

		int p = low;
		int q = middle;

		/*
		 * Short-cut: if the elements in this subset are already ordered, no
		 * further comparisons are needed; the sub-array is just copied. The
		 * short-cut is skipped when the number of elements is three or less.
		 */
		if (high - low >= 4 && compare(from[middle - 1], from[middle]) <= 0) {
			for (int i = low; i < high; i++) {
				to[i] = from[i];
			}
			return;
		}

		// A normal merge.
		for (int i = low; i < high; i++) {
			// Taking from the lower half on ties (<= 0) keeps the sort stable.
			if (q >= high || (p < middle && compare(from[p], from[q]) <= 0)) {
				to[i] = from[p++];
			} else {
				to[i] = from[q++];
			}
		}
	}

	public void swap(final int i, final int j) {
		final int temp = indexes[i];
		indexes[i] = indexes[j];
		indexes[j] = temp;
	}

	// Methods implementing the TableModel interface

	public Object getValueAt(final int aRow, final int aColumn) {
		// Negative rows return null instead of indexing the array; rows at or beyond the mapped
		// count also return null.
		if (aRow < 0) {
			return null;
		}
		checkModel();
		if (aRow < indexes.length) {
			return model.getValueAt(indexes[aRow], aColumn);
		} else {
			return null;
		}
	}

	public void setValueAt(final Object aValue, final int aRow, final int aColumn) {
		checkModel();
		if (aRow < indexes.length) {
			model.setValueAt(aValue, indexes[aRow], aColumn);
		}
	}

	public void sortByColumn(final int column) {
		sortByColumn(column, true);
	}

	public void sortByColumn(final int column, final boolean ascending) {
		this.ascending = ascending;
		sortingColumns.removeAllElements();
		sortingColumns.addElement(new Integer(column));
		sort(this);
		// Notifies through the superclass so the sort just done is not thrown away by this class's
		// own tableChanged reset.
		super.tableChanged(new TableModelEvent(this));
	}

	// Add a mouse listener to the Table to trigger a table sort
	// when a column heading is clicked in the JTable.
	public void addMouseListenerToHeaderInTable(final JTable table) {
		final TableSorter sorter = this;

		table.setColumnSelectionAllowed(false);
		HeaderClickListener listMouseListener = new HeaderClickListener(this, table, sorter);
		final JTableHeader th = table.getTableHeader();
		th.addMouseListener(listMouseListener);
	}
}
