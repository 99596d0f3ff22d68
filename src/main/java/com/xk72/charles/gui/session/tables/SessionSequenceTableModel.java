/*
 * Presents a list of ModelNodes as table rows, with one column per TransactionField constant in
 * enum order. Each cell question goes to that column's field: its type, name, editability, value
 * and setter. getInitialPositions tells the view where each column starts, with -1 for columns not
 * placed.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.TableModelWithPositions;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.SourceAware;
import com.xk72.charles.model.Transaction;

import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class SessionSequenceTableModel extends AbstractTableModel implements TableModelWithPositions {

  /**
   * Cached once so a column index maps to its field by ordinal.
   */
  private static final TransactionField[] fields = TransactionField.values();

  private static final int[] fieldPositions = new int[fields.length];

  static {
    // Gives each field its starting view position. For example, HOST gets 3 and is the fourth
    // visible column; any field without a case, such as NOTES, falls to default and gets -1.
    for (int a=0, len=fields.length; a<len; a++) {
      switch (fields[a]) {
        case ICON:
          fieldPositions[a] = 0;
          break;
        case HTTP_STATUS:
          fieldPositions[a] = 1;
          break;
        case HTTP_METHOD:
          fieldPositions[a] = 2;
          break;
        case HOST:
          fieldPositions[a] = 3;
          break;
        case PATH:
          fieldPositions[a] = 4;
          break;
        case REQUEST_TIME:
          fieldPositions[a] = 5;
          break;
        case DURATION:
          fieldPositions[a] = 6;
          break;
        case TOTAL_SIZE:
          fieldPositions[a] = 7;
          break;
        case STATUS:
          fieldPositions[a] = 8;
          break;
        case INFO:
          fieldPositions[a] = 9;
          break;
        default:
          fieldPositions[a] = -1;
      }
    }
  }

  private final List<ModelNode> modelNodes;

  /**
   * Stores the caller's list, not a copy, so row count and values change with that list and the
   * owner must fire the matching table events.
   */
  SessionSequenceTableModel(List<ModelNode> modelNodes) {
    this.modelNodes = modelNodes;
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return fields[column].getType();
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    // Editability is decided per row, because the field checks the concrete node.
    ModelNode modelNode = modelNodes.get(row);
    return fields[column].isEditable(modelNode);
  }

  @Override
  public void setValueAt(Object value, int row, int column) {
    ModelNode modelNode = modelNodes.get(row);
    TransactionField field = fields[column];
    field.setValue(value, modelNode);
  }

  @Override
  public String getColumnName(int column) {
    return fields[column].getName();
  }

  public String getColumnFullName(int column) {
    return fields[column].getFullName();
  }

  @Override
  public int getColumnCount() {
    return fields.length;
  }

  @Override
  public int getRowCount() {
    return modelNodes.size();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    ModelNode modelNode = modelNodes.get(rowIndex);
    // Column index -1 returns the row's node itself instead of a field value.
    if (columnIndex == -1) {
      return modelNode;
    }
    TransactionField field = fields[columnIndex];
    // SourceAware is tested before Transaction, so a node that is both gets the decorated value.
    if (modelNode instanceof SourceAware) {
      return field.getDecoratedTransactionValue((SourceAware) modelNode);
    }
    if (modelNode instanceof Transaction) {
      return field.get((Transaction) modelNode);
    }
    // Rows that are neither SourceAware nor Transaction cannot be shown and throw.
    throw new IllegalArgumentException("ModelNode is not acceptable");
  }

  @Override
  public int[] getInitialPositions() {
    // The shared static array is returned directly, so callers must treat it as read-only.
    return fieldPositions;
  }
}
