/*
 * Captures the cell values of one table row so that rows from two TableModels can be compared by
 * value. Equality and hash both depend only on the array's element-wise contents.
 */
package com.xk72.charles.gui.transaction.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableModel;

public final class TableRowSnapshot {
  private final Object[] values;

  private static List<TableRowSnapshot> fromTableModel(final TableModel model) {
    final List<TableRowSnapshot> result = new ArrayList<>();

    for (int idx = 0, n = model.getRowCount(); idx < n; idx++) {
      result.add(new TableRowSnapshot(idx, model));
    }

    return result;
  }

  private TableRowSnapshot(final int rowIndex, final TableModel model) {
    // Reads every column once, so later edits to the model do not reach the snapshot.
    values = new Object[model.getColumnCount()];
    for (int idx = 0; idx < values.length; idx++) {
      values[idx] = model.getValueAt(rowIndex, idx);
    }
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    // This is 31 + Arrays.hashCode(values), which stays consistent with equals.
    result = prime * result + Arrays.hashCode(values);
    return result;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final TableRowSnapshot other = (TableRowSnapshot) obj;
    if (!Arrays.equals(values, other.values)) {
      return false;
    }
    return true;
  }
}
