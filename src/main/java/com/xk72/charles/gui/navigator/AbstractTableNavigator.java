/*
 * Shows navigator items as rows of a sortable Swing table built on the model's table model and row
 * sorter, with cell renderers picked by column class. View rows and model rows can differ because
 * of that sorter. Lookups from a point or from the current selection convert view rows to model
 * rows, then read the row object through column -1. Selecting by object goes the other way:
 * TableNavigatorModel.getRowIndex, then conversion to a view row, with scrolling queued with
 * invokeLater. Selection changes call updateActionState, and sorting turns actions off.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.session.tables.DateTimeTableCellRenderer;
import com.xk72.charles.gui.session.tables.DurationTableCellRenderer;
import com.xk72.charles.gui.session.tables.ResponseCodeTableCellRenderer;
import com.xk72.charles.gui.session.tables.SizeTableCellRenderer;
import com.xk72.charles.gui.session.tables.SizeValue;
import com.xk72.charles.gui.session.tables.TransactionField;
import com.xk72.charles.gui.session.tables.TransactionIconTableCellRenderer;
import com.xk72.charles.gui.session.tables.YesNoTableCellRenderer;
import com.xk72.charles.model.Transaction;

import java.awt.Point;
import java.lang.reflect.Array;
import java.util.Date;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public abstract class AbstractTableNavigator<T> extends NavigatorView<T> implements ListSelectionListener {
    static final int columnOrdinals[];
    static final float columnWeights[];
    private static final String separator = " ";
    static final Integer defaultInteger;
    private static final String connectMethod = "CONNECT";
    static final Date defaultDate;
    static final Long defaultLong;
    static final SizeValue defaultSize;
    private static final int minimumRows = 5;
    protected MemoryJTable table;
    private final Class<T> elementType;
    private TableNavigatorModel<T> model;

    static {
        defaultDate = new Date();
        // The HOST, PATH, STATUS and INFO ordinals pair by index with columnWeights below, whose
        // four weights sum to 1.0.
        columnOrdinals = new int[]{TransactionField.HOST.ordinal(), TransactionField.PATH.ordinal(), TransactionField.STATUS.ordinal(), TransactionField.INFO.ordinal()};
        columnWeights = new float[]{0.2f, 0.4f, 0.1f, 0.3f};
        // These constants are the per-class sample values returned by sampleValueFor and
        // defaultValueFor.
        defaultInteger = 999;
        defaultLong = 99999L;
        defaultSize = new SizeValue(0x3FFL);
    }

    public AbstractTableNavigator(final TableNavigatorModel<T> model, final Class<T> elementType) {
        super(model);
        this.model = model;
        this.elementType = elementType;
        final TableModel treeModel = model.getTreeModel();
        // One flag per model column: true for column 0 and for each column of class Boolean, Date,
        // Integer, Long or SizeValue. For columns [Transaction, String, Integer] the flags are
        // [true, false, true]. They go to NavigatorJTable with the sorter and a column-state key.
        final boolean[] array = new boolean[treeModel.getColumnCount()];
        for (int i = 0; i < array.length; ++i) {
            final Class<?> columnClass = treeModel.getColumnClass(i);
            array[i] = (i == 0 || columnClass.equals(Boolean.class) || columnClass.equals(Date.class) || columnClass.equals(Integer.class) || columnClass.equals(Long.class) || columnClass.equals(SizeValue.class));
        }
        this.table = new NavigatorJTable(this, treeModel, array, model.getRowSorter(), "NavigatorJTable.TABLE_COLUMN_STATES");
        // Renderers are keyed by column class, so the classes reported by the table model decide
        // how each column is drawn.
        this.table.setDefaultRenderer(Transaction.class, new TransactionIconTableCellRenderer());
        this.table.setDefaultRenderer(Date.class, new DateTimeTableCellRenderer());
        this.table.setDefaultRenderer(Boolean.class, new YesNoTableCellRenderer());
        this.table.setDefaultRenderer(Long.class, new DurationTableCellRenderer());
        this.table.setDefaultRenderer(SizeValue.class, new SizeTableCellRenderer());
        this.table.setDefaultRenderer(Integer.class, new ResponseCodeTableCellRenderer());
        // JTable.getColumn throws IllegalArgumentException when no column has the INFO or PATH
        // name, so both columns must exist at construction.
        this.table.addMouseListener(new TableClickListener(this.table.getColumn(TransactionField.INFO.getName()).getModelIndex(), this.table.getColumn(TransactionField.PATH.getName()).getModelIndex()));
        ContainerUtils.applyTableStyle(this.table);
        // Stores this navigator on the table under "charles.Navigator", so code holding only the
        // component can reach it.
        this.table.putClientProperty("charles.Navigator", this);
        this.table.setRowSelectionAllowed(true);
        // Mode 2 is multiple-interval selection, which getSelectedNodes and selectItems depend
        // on.
        this.table.setSelectionMode(2);
        this.table.getSelectionModel().addListSelectionListener(this);
        // Keeps the look-and-feel row height when it exceeds 20 pixels; otherwise uses 20.
        this.table.setRowHeight(Math.max(this.table.getRowHeight(), 20));
        UIUtils.setFillsViewport(this.table);
        this.table.setDragEnabled(true);
        this.table.setDropMode(DropMode.ON_OR_INSERT);
    }

    /**
     * Sample value for a column class, or <code>null</code> when none is defined.
     */
    private static Object defaultValueFor(final Class<?> clazz) {
        if (clazz.equals(Integer.class)) {
            return AbstractTableNavigator.defaultInteger;
        }
        if (clazz.equals(Long.class)) {
            return AbstractTableNavigator.defaultLong;
        }
        if (clazz.equals(SizeValue.class)) {
            return AbstractTableNavigator.defaultSize;
        }
        if (clazz.equals(Date.class)) {
            return AbstractTableNavigator.defaultDate;
        }
        if (clazz.equals(Boolean.class)) {
            return Boolean.TRUE;
        }
        return null;
    }

    @Override
    public final JComponent getComponent() {
        return this.table;
    }

    @Override
    public final boolean isActionable() {
        // A sorted table reports itself as not actionable, whatever the superclass says.
        return !this.table.isSorted() && super.isActionable();
    }

    @Override
    public final T getValueAt2(final int n, final int n2) {
        // rowAtPoint gives -1 for a point below the last row; otherwise the view row is mapped to
        // the model row before reading.
        final int rowAtPoint = this.table.rowAtPoint(new Point(n, n2));
        if (rowAtPoint != -1) {
            // column -1 yields the row's object
            return (T) this.table.getModel().getValueAt(this.table.convertRowIndexToModel(rowAtPoint), -1);
        }
        return null;
    }

    @Override
    public final T[] getSelectedNodes() {
        final int[] selectedRows = this.table.getSelectedRows();
        if (selectedRows.length > 0) {
            // Array.newInstance with elementType builds an array of the real element class, which
            // a generic T[] cannot be created as. An empty selection returns null rather than an
            // empty array.
            final T[] array = (T[]) Array.newInstance(this.elementType, selectedRows.length);
            int n = 0;
            for (final int v : selectedRows) {
                array[n++] = (T) this.table.getModel().getValueAt(this.table.convertRowIndexToModel(v), -1);
            }
            return array;
        }
        return null;
    }

    @Override
    public final boolean containsItem(final T t) {
        // A model row of -1 means the object is not in the table.
        final int rowIndex = this.model.getRowIndex(t);
        if (rowIndex != -1) {
            final int convertRowIndexToView = this.table.convertRowIndexToView(rowIndex);
            this.table.setRowSelectionInterval(convertRowIndexToView, convertRowIndexToView);
            // Scrolling runs later on the event thread, after the selection change has been
            // handled.
            SwingUtilities.invokeLater(new ScrollRowTaskAlt(this, convertRowIndexToView));
            return true;
        }
        // For a missing object the peer is given it and false is returned, with no change to the
        // selection.
        this.peer.fromComponent(t);
        return false;
    }

    @Override
    public final boolean selectItems(final T[] array) {
        // A single element goes through containsItem, which also notifies the peer when the object
        // is missing.
        if (array.length == 1) {
            return this.containsItem(array[0]);
        }
        boolean b = false;
        // Clearing first leaves only the found objects selected. An empty array clears the
        // selection and returns false.
        this.table.clearSelection();
        for (final T t : array) {
            final int rowIndex = this.model.getRowIndex(t);
            if (rowIndex != -1) {
                final int convertRowIndexToView = this.table.convertRowIndexToView(rowIndex);
                this.table.addRowSelectionInterval(convertRowIndexToView, convertRowIndexToView);
                // A scroll is queued for each found row, and they run in order, so the last found
                // row is scrolled to last. The result is true if at least one object was found.
                SwingUtilities.invokeLater(new ScrollRowTask(this, convertRowIndexToView));
                b = true;
            }
        }
        return b;
    }

    @Override
    public final void setRange(final int n, final int n2) {
        final int rowAtPoint = this.table.rowAtPoint(new Point(n, n2));
        // Selects the row under the point only when it is not already selected, so an existing
        // multi-row selection containing it is kept.
        if (rowAtPoint >= 0 && !this.table.isRowSelected(rowAtPoint)) {
            this.table.setRowSelectionInterval(rowAtPoint, rowAtPoint);
        }
    }

    @Override
    public void valueChanged(final ListSelectionEvent listSelectionEvent) {
        // Skips the intermediate events fired while a selection is still being dragged, so actions
        // update once when it settles.
        if (listSelectionEvent.getValueIsAdjusting()) {
            return;
        }
        this.updateActionState();
    }

    /**
     * Gives the shared sample for a column class, TRUE for Boolean and null for any class without
     * a sample.
     */
    static Object sampleValueFor(final AbstractTableNavigator navigator, final Class clazz) {
        if (clazz.equals(Integer.class)) {
            return AbstractTableNavigator.defaultInteger;
        }
        if (clazz.equals(Long.class)) {
            return AbstractTableNavigator.defaultLong;
        }
        if (clazz.equals(SizeValue.class)) {
            return AbstractTableNavigator.defaultSize;
        }
        if (clazz.equals(Date.class)) {
            return AbstractTableNavigator.defaultDate;
        }
        if (clazz.equals(Boolean.class)) {
            return Boolean.TRUE;
        }
        return null;
    }
}
