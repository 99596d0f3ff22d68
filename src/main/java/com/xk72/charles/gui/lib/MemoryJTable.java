/*
 * Remembers a JTable's column widths, order and visibility under a named property of the user
 * interface configuration. When the table is displayed or its columns are rebuilt, the stored
 * ColumnStates are attached, columns are hidden, shown and moved to match, and widths are set on
 * the next layout. User resizes flow back through per-column listeners into the states, which
 * notify every attached table sharing them. Subclasses lay out columns when no widths are stored.
 */
package com.xk72.charles.gui.lib;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class MemoryJTable extends JTable {
	private static final Logger logger = Logger.getLogger(MemoryJTable.class.getName());

	private final TableColumnModelListener columnModelListener = new ColumnModelWatcher(this);
	private final ColumnStatesListener listener = new ColumnStatesSyncListener(this);

	/**
	 * Indexed by model column; true marks a column whose stored size is kept as absolute pixels
	 * instead of a share of the remaining width.
	 */
	boolean[] fixedWidthColumns;

	/**
	 * Width seen by the last doLayout; -1 forces the next layout to reapply widths.
	 */
	private int prevWidth;
	private final String columnStatesProperty;
	/* package private */TableColumn[] columns;
	/* package private */ColumnStates columnStates;
	/* package private */boolean changingColumns;
	/* package private */boolean resizingColumns;
	/* package private */volatile boolean sorted = false;

	public MemoryJTable(String columnStatesProperty) {
		this(null, null, null, columnStatesProperty);
	}

	public MemoryJTable(TableModel model, String columnStatesProperty) {
		this(model, null, null, columnStatesProperty);
	}

	public MemoryJTable(TableModel model, boolean[] fixedWidthColumns, String columnStatesProperty) {
		this(model, fixedWidthColumns, null, columnStatesProperty);
	}

	public MemoryJTable(TableModel model, RowSorter<? extends TableModel> sorter, String columnStatesProperty) {
		this(model, null, sorter, columnStatesProperty);
	}

	public MemoryJTable(TableModel model, boolean[] fixedWidthColumns, RowSorter<? extends TableModel> sorter, String columnStatesProperty) {
		super(model);

		this.fixedWidthColumns = fixedWidthColumns;
		this.columnStatesProperty = columnStatesProperty;

		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		if (sorter != null) {
			sorter.addRowSorterListener(new SorterChangeListener(this, sorter));
			setRowSorter(sorter);
		}

		getTableHeader().addMouseListener(new HeaderMouseHandler(this, sorter));
	}

	public boolean isSorted() {
		return sorted;
	}

	/**
	 * Asks the renderer for row 0 with a null value, so the width reflects the renderer itself
	 * rather than any cell content.
	 */
	protected int getDefaultWidth(int columnIndex) {
		TableCellRenderer renderer = getCellRenderer(0, columnIndex);
		Component cell = renderer.getTableCellRendererComponent(this, null, false, false, 0, 0);
		return cell.getPreferredSize().width;
	}

	public void scrollRowToVisible(final int row) {
		int height = getRowHeight();
		// Assumes a uniform row height: row 5 at height 16 gives a rectangle at y 80, 16 high.
		final Rectangle rect = new Rectangle(0, row * height, 1, height);
		scrollRectToVisible(rect);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// A null event or a header-row event means the column structure may change, so the states
		// are detached, the columns are rebuilt and re-mapped by model index, and then the states
		// are reattached and reapplied.
		if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			detachColumnStates();
			super.tableChanged(e);

			// map from model column to column
			columns = new TableColumn[getModel().getColumnCount()];
			for (int i = 0; i < getColumnCount(); i++) {
				TableColumn col = getColumnModel().getColumn(i);
				columns[col.getModelIndex()] = col;
				watchColumn(col);
			}

			attachColumnStates();
		} else {
			super.tableChanged(e);
		}
	}

	private void mapColumns() {
		columns = new TableColumn[getModel().getColumnCount()];
		for (int i = 0; i < getColumnCount(); i++) {
			TableColumn col = getColumnModel().getColumn(i);
			columns[col.getModelIndex()] = col;
			watchColumn(col);
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Listener registration follows the table's presence in a displayed hierarchy, so a
		// removed table stops receiving shared state changes.
		attachColumnStates();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		detachColumnStates();
	}

	private void attachColumnStates() {
		// A non-null columnStates means the states are already attached, which keeps the listeners
		// from being added twice.
		if (columnStatesProperty == null || getModel().getColumnCount() == 0 || columnStates != null)
			return;

		this.columnStates = getColumnStates();
		this.columnStates.addListener(listener);
		applyColumnStates(columnStates);
		getColumnModel().addColumnModelListener(columnModelListener);
	}

	private void detachColumnStates() {
		if (columnStates != null) {
			columnStates.removeListener(listener);
			columnStates = null;
		}
		getColumnModel().removeColumnModelListener(columnModelListener);
	}

	@Override
	public TableColumn getColumn(Object identifier) {
		// Searching the model-indexed map first lets a column hidden from the view still be found
		// by its identifier.
		if (columns != null) {
			for (TableColumn column : columns) {
				if (column.getIdentifier().equals(identifier))
					return column;
			}
		}
		return super.getColumn(identifier);
	}

	protected ColumnStates getColumnStates() {
		// Missing states, or stored states whose length no longer matches the model's column
		// count, are replaced with fresh empty states saved under the same name.
		UserInterfaceConfiguration config = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
		ColumnStates states = config.getProperty(columnStatesProperty, ColumnStates.class);
		if (states == null || (states.isInitialised() && states.getLength() != getModel().getColumnCount())) {
			states = new ColumnStates();
			config.setProperty(columnStatesProperty, states);
		}
		if (states.isInitialised()) {
			// Sizes between 0 and 1 are fractions of the table width and are scaled in place,
			// using 800 before the table has a width: 0.25 becomes 200.
			int width = (getWidth() == 0 ? 800 : getWidth());
			for (int i = 0; i < states.sizes.length; i++) {
				if (states.sizes[i] > 0 && states.sizes[i] < 1d) {
					states.sizes[i] *= width;
				}
			}
		}
		return states;
	}

	private void applyColumnStates(ColumnStates col) {
		try {
			changingColumns = true;

			int[] positions;
			// Uninitialised states fall back to the model's initial positions or, lacking those,
			// identity order with model column i at view position i.
			if (col.isInitialised()) {
				positions = col.positions;
			} else {
				// fall back to any initial positions
				TableModel model = getModel();
				if (model instanceof TableModelWithPositions) {
					positions = ((TableModelWithPositions) model).getInitialPositions();
				} else {
					positions = new int[getModel().getColumnCount()];
					for (int i = 0; i < positions.length; i++) {
						positions[i] = i;
					}
				}
			}
			// Visibility comes first so the view holds exactly the columns with non-negative
			// positions before any are moved.
			applyColumnVisibility(positions);
			applyColumnPositions(positions);
		} finally {
			changingColumns = false;
		}
		prevWidth = -1;

		doLayout();
	}

	@Override
	public void doLayout() {
		// Widths are recomputed only when the table width changes, so a user resize at an
		// unchanged width is not overwritten.
		int newWidth = getWidth();
		if (newWidth != prevWidth) {
			prevWidth = newWidth;
			if (columnStates != null && columnStates.isInitialised()) {
				applyColumnWidths(fixedWidthColumns, columnStates.sizes);
			} else {
				layoutColumns();
			}
			super.doLayout();
		} else {
			super.doLayout();
		}
	}

	protected abstract void layoutColumns();

	/**
	 * A negative position marks a hidden column. Removing a column shifts later view indices, so
	 * each model index is converted afresh; shown columns are appended and then placed by
	 * applyColumnPositions.
	 */
	private void applyColumnVisibility(final int[] modelPositions) {
		for (int i = 0; i < modelPositions.length; i++) {
			int viewPosition = convertColumnIndexToView(i);
			if (modelPositions[i] < 0 && viewPosition >= 0) {
				// need to hide this column
				getColumnModel().removeColumn(getColumnModel().getColumn(viewPosition));
			} else if (modelPositions[i] >= 0 && viewPosition < 0) {
				// need to show this column
				getColumnModel().addColumn(getOrCreateColumn(i));
			}
		}
	}

	private TableColumn getOrCreateColumn(int i) {
		TableColumn column;
		if (columns[i] == null) {
			column = new TableColumn(i);
			watchColumn(column);
		} else {
			column = columns[i];
		}
		return column;
	}

	private void applyColumnWidths(boolean[] fixedWidthColumns, double[] columnSizes) {
		int originalAutoResizeMode = getAutoResizeMode();
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		try {
			// Fixed columns take their stored pixels and the rest is shared by weight: a width of
			// 600 with one fixed column of 100 and weights 1 and 3 gives 125 and 375.
			int totalDistributableWidth = getWidth(); // less fixed width columns
			double totalWeight = 0;
			for (int i = 0; i < getColumnCount(); i++) {
				TableColumn col = getColumnModel().getColumn(i);
				if (fixedWidthColumns != null && fixedWidthColumns[col.getModelIndex()]) {
					int fixedWidth = (int) Math.round(columnSizes[col.getModelIndex()]);
					col.setPreferredWidth(fixedWidth);
					totalDistributableWidth -= fixedWidth;
				} else {
					totalWeight += columnSizes[col.getModelIndex()];
				}
			}

			for (int i = 0; i < getColumnCount(); i++) {
				TableColumn col = getColumnModel().getColumn(i);
				if (fixedWidthColumns == null || !fixedWidthColumns[col.getModelIndex()]) {
					col.setPreferredWidth((int) Math.round(columnSizes[col.getModelIndex()] / totalWeight * totalDistributableWidth));
				}
			}
		} finally {
			setAutoResizeMode(originalAutoResizeMode);
		}
	}

	public void resetColumns() {
		// Clears the stored layout and fires with a null model, which every attached table treats
		// as foreign, so each reapplies initial positions and its layoutColumns widths. Requires
		// attached states.
		columnStates.reset();
		columnStates.fireStateChange(null);
	}

	private void applyColumnPositions(int[] modelPositions) {
		// Each pass moves every misplaced column to its target; moves shift other columns, so
		// passes repeat until one moves nothing, giving up after as many passes as there are
		// columns.
		int loop = 0;

		while (true) {
			loop++;
			boolean moved = true;
			for (int viewPosition = 0; viewPosition < getColumnCount(); viewPosition++) {
				TableColumn col = getColumnModel().getColumn(viewPosition);
				if (modelPositions[col.getModelIndex()] != viewPosition) {
					getColumnModel().moveColumn(viewPosition, modelPositions[col.getModelIndex()]);
					// try again with columns in new positions
					moved = false;
				}
			}
			if (moved) {
				// all are where they need to be
				return;
			}

			if (loop >= getColumnCount()) {
				// something's gone wrong - give up
				logger.info("Gave up trying to move " + columnStatesProperty + " columns to postions: " + Arrays.toString(modelPositions));
				return;
			}
		}
	}

	private void saveColumnWidth(TableColumn col) {
		// The first resize snapshots the whole current layout; then this column's pixel width is
		// stored and sharing tables are told, passing this model so this table skips reapplying.
		if (!columnStates.isInitialised())
			columnStates.init(this);
		columnStates.sizes[col.getModelIndex()] = col.getPreferredWidth();
		columnStates.fireStateChange(getColumnModel());
	}

	private void watchColumn(TableColumn col) {
		col.addPropertyChangeListener(new ColumnWidthListener(this, col));
	}

	static void distributeColumnWidths(MemoryJTable table, boolean[] fixedWidthColumns, double[] columnSizes) {
		table.applyColumnWidths(fixedWidthColumns, columnSizes);
	}

	static void restoreColumnStates(MemoryJTable table, ColumnStates states) {
		table.applyColumnStates(states);
	}

	static void recordColumnWidth(MemoryJTable table, TableColumn col) {
		table.saveColumnWidth(col);
	}

	@XStreamAlias("columnStates")
	public static class ColumnStates implements UserInterfaceConfiguration.UserInterfaceProperty {
		double[] sizes;
		int[] positions;

		private final transient List<ColumnStatesListener> listeners = new ArrayList<ColumnStatesListener>();

		public void init(JTable table) {
			int count = table.getModel().getColumnCount();
			sizes = new double[count];
			positions = new int[count];
			for (int i = 0; i < count; i++) {
				int column = table.convertColumnIndexToView(i);
				if (column < 0) {
					sizes[i] = 0;
					positions[i] = -1;
				} else {
					TableColumn col = table.getColumnModel().getColumn(column);
					sizes[i] = col.getPreferredWidth();
					positions[i] = column;
				}
			}
		}

		public void reset() {
			positions = null;
			sizes = null;
		}

		public boolean isInitialised() {
			return positions != null && sizes != null;
		}

		public int getLength() {
			return sizes.length;
		}

		public double[] getSizes() {
			return sizes;
		}

		public void setSizes(double[] sizes) {
			this.sizes = sizes;
		}

		public int[] getPositions() {
			return positions;
		}

		public void setPositions(int[] positions) {
			this.positions = positions;
		}

		public void fireStateChange(TableColumnModel colModel) {
			for (ColumnStatesListener l : listeners) {
				l.columnModelChanged(colModel);
			}
		}

		public void addListener(ColumnStatesListener l) {
			listeners.add(l);
		}

		public void removeListener(ColumnStatesListener l) {
			listeners.remove(l);
		}
	}
}
