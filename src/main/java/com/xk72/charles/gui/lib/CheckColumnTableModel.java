/*
 * Presents a delegate EditableTableModel with an extra enable/disable check-box column in front.
 * Each row's enabled flag is read and written through Toggleable, while all row-list operations
 * and listener registration pass straight through to the delegate. Because listeners sit on the
 * delegate, this wrapper raises no events of its own. It marks the delegate dirty only when the
 * delegate is a DirtyAwareModel, and fires a data-changed event only when it is an
 * AbstractTableModel.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.Toggleable;

import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Wraps another row model and adds a leading check-box column (index 0); every other column index
 * is shifted down by one before being passed to the delegate. Rows must implement Toggleable, or
 * the casts in column 0 fail.
 */
public final class CheckColumnTableModel<T> implements EditableTableModel<T> {
   /**
    * The wrapped model holds the rows and the listener list, and every call that is not about the
    * check column is forwarded to it.
    */
   private final EditableTableModel<T> delegate;

   public CheckColumnTableModel(EditableTableModel<T> delegate) {
      this.delegate = delegate;
   }

   public final void addTableModelListener(TableModelListener tableModelListener) {
      delegate.addTableModelListener(tableModelListener);
   }

   public final Class<?> getColumnClass(int i) {
      if (i == 0) {
         return Boolean.class;
      }
      // For example, view column 3 maps to delegate column 2.
      return delegate.getColumnClass(i - 1);
   }

   public final int getColumnCount() {
      // The extra column is the check column, so a delegate with 4 columns gives 5 here.
      return 1 + delegate.getColumnCount();
   }

   public final String getColumnName(int i) {
      if (i == 0) {
         // The check column has an empty header.
         return "";
      }
      return delegate.getColumnName(i - 1);
   }

   public final Object getValueAt(int i, int i1) {
      if (i1 == 0) {
         // The row index is passed on unshifted, since only column indices differ between this
         // model and the delegate. A null row reads as unchecked.
         Toggleable row = (Toggleable) getRowAt(i);
         if (row != null) {
            if (row.isEnabled()) {
               return Boolean.TRUE;
            }
            return Boolean.FALSE;
         }
         return Boolean.FALSE;
      }
      return delegate.getValueAt(i, i1 - 1);
   }

   public final boolean isCellEditable(int i, int i1) {
      // The check column is editable no matter what the delegate says about its own columns.
      if (i1 == 0) {
         return true;
      }
      return delegate.isCellEditable(i, i1 - 1);
   }

   public final void removeTableModelListener(TableModelListener tableModelListener) {
      delegate.removeTableModelListener(tableModelListener);
   }

   public final void setValueAt(Object o, int i, int i1) {
      if (i1 == 0) {
         Toggleable row = (Toggleable) getRowAt(i);
         if (row != null) {
            // The cast expects a Boolean, which matches the Boolean class this model reports for
            // column 0.
            row.setEnabled(((Boolean) o).booleanValue());
            // Marks the delegate dirty so the check-box edit counts as an unsaved change; a
            // delegate that is not a DirtyAwareModel is left untouched.
            if (delegate instanceof DirtyAwareModel) {
               ((DirtyAwareModel) delegate).setDirty();
            }
         }
         // A check-column edit ends here and never reaches the delegate's setValueAt, and nothing
         // fires a change event.
         return;
      }
      delegate.setValueAt(o, i, i1 - 1);
   }

   public final int getRowCount() {
      return delegate.getRowCount();
   }

   public final int addRow(T row) {
      return delegate.addRow(row);
   }

   public final T getRowAt(int rowIndex) {
      return delegate.getRowAt(rowIndex);
   }

   public final List<T> getRows() {
      return delegate.getRows();
   }

   public final void setRows(List<T> rows) {
      delegate.setRows(rows);
   }

   public final int[] moveRows(int[] indices, int startPosition) {
      return delegate.moveRows(indices, startPosition);
   }

   public final T newRow() {
      return delegate.newRow();
   }

   public final boolean isRemovable(int rowIndex) {
      return delegate.isRemovable(rowIndex);
   }

   public final void removeRows(int[] indices, int[] origIndices) {
      delegate.removeRows(indices, origIndices);
   }

   public final void setRowAt(int rowIndex, T row) {
      delegate.setRowAt(rowIndex, row);
   }

   public final void toggleAllEnabled() {
      // If every row is enabled, all become disabled; if any row is disabled, all become enabled.
      // For example, rows on, off, on: the first loop stops at row 1 with allEnabled false, so all
      // three end up enabled.
      boolean allEnabled = true;
      int numRows = getRowCount();

      for (int i = 0; i < numRows; i++) {
         Toggleable row = (Toggleable) getRowAt(i);
         if (!row.isEnabled()) {
            allEnabled = false;
            break;
         }
      }

      boolean newEnabled = !allEnabled;
      for (int i = 0; i < numRows; i++) {
         Toggleable row = (Toggleable) getRowAt(i);
         row.setEnabled(newEnabled);
      }

      // One data-changed event refreshes the whole table. A delegate that is not an
      // AbstractTableModel gets no notification, and unlike setValueAt this does not set a dirty
      // flag.
      if (delegate instanceof AbstractTableModel) {
         ((AbstractTableModel) delegate).fireTableDataChanged();
      }
   }
}
