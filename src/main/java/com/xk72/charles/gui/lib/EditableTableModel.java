/*
 * Extends TableModel with row-level editing: creating, adding, replacing, removing and moving
 * rows, and reading or replacing the whole row list at once.
 */
package com.xk72.charles.gui.lib;

import java.util.List;

import javax.swing.table.TableModel;

public interface EditableTableModel<T> extends TableModel {
  public T newRow();
  public int addRow(T row);
  public boolean isRemovable(int rowIndex);
  public void removeRows(int[] preDeletion, int[] postDeletion);
  public T getRowAt(int rowIndex);
  public void setRowAt(int rowIndex, T row);
  public int[] moveRows(int[] indexes, int delta);
  public List<T> getRows();
  public void setRows(List<T> rows);
}
