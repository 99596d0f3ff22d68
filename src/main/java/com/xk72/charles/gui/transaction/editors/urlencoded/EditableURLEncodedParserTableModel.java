/*
 * Shows the parameter pairs of an EncodedParamSet as a two-column Swing table, Name and Value, and
 * reads and writes each StringPair in place.
 */
package com.xk72.charles.gui.transaction.editors.urlencoded;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.lib.StringPair;
import com.xk72.charles.lib.EncodedParamSet;

/**
 * Table model over the form parameters of a URL-encoded body. Rows are the StringPair objects of
 * the parsed set, so cell edits change the parsed parameters directly.
 */
public class EditableURLEncodedParserTableModel extends AbstractRowsTableModel<StringPair> {

  public EditableURLEncodedParserTableModel(EncodedParamSet parsedValues) {
    super(parsedValues.getPairs());
  }

  @Override
  public int getColumnCount() {
    return 2;
  }

  @Override
  public Class<?> getColumnClass(int col) {
    return String.class;
  }

  @Override
  public String getColumnName(int col) {
    if (col == 0) {
      return "Name";
    } else {
      return "Value";
    }
  }

  @Override
  public Object getValueAt(int row, int col) {
    StringPair decodedParam = getRowAt(row);
    if (col == 0) {
      return decodedParam.getName();
    } else {
      return decodedParam.getValue();
    }
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    // Both columns of every row can be edited.
    return true;
  }

  @Override
  public void setValueAt(Object aValue, int row, int col) {
    // A row for which getRowAt gives null is ignored, and so is any column other than 0 and 1; a
    // value that is not a String fails the cast with a ClassCastException.
    StringPair decodedParam = getRowAt(row);
    if (decodedParam == null) {
      return;
    }
    if (col == 0) {
      decodedParam.setName((String) aValue);
    } else if (col == 1) {
      decodedParam.setValue((String) aValue);
    }
  }

  @Override
  public StringPair newRow() {
    return new StringPair();
  }
}
