package com.xk72.charles.gui.session.tables;


import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders Integer cells (HTTP response codes) centred; any other value shows an empty cell.
 */
@SuppressWarnings("serial")
public class ResponseCodeTableCellRenderer extends DefaultTableCellRenderer.UIResource {

  public ResponseCodeTableCellRenderer() {
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // HTTP_STATUS gives null for a status of 0 or less, so those rows stay empty.
    if (value instanceof Integer) {
      setText(value.toString());
      setHorizontalAlignment(SwingConstants.CENTER);
    } else {
      // This one component paints every cell, so the previous cell's text is cleared.
      setText(null);
    }
    return this;
  }
}
