/*
 * Shows Boolean cells as centred Yes or No text and blanks every other value, on top of the
 * default renderer's styling.
 */
package com.xk72.charles.gui.session.tables;


import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders Boolean cells as Yes or No; any other value shows an empty cell.
 */
@SuppressWarnings("serial")
public class YesNoTableCellRenderer extends DefaultTableCellRenderer.UIResource {

  public YesNoTableCellRenderer() {
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // The super call first applies selection and focus colours, font and border; only the text and
    // alignment are replaced afterwards.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value instanceof Boolean) {
      setText(((Boolean) value).booleanValue() ? "Yes" : "No");
      setHorizontalAlignment(SwingConstants.CENTER);
    } else {
      setText(null);
    }
    return this;
  }
}
