/*
 * Shows SizeValue cells as right-aligned text formatted by NumberFormatter.formatSize. Any other
 * value, including null, leaves the cell blank.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.lib.BaseFlag;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class SizeTableCellRenderer extends DefaultTableCellRenderer.UIResource {

  public SizeTableCellRenderer() {
  }

  private final BaseFlag formatter = new NumberFormatter();

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // The super call applies selection and focus colours and the default text, which the branches
    // below then replace.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value instanceof SizeValue) {
      SizeValue sizeValue = (SizeValue) value;
      setText(formatter.formatSize(sizeValue.getValue()));
      setHorizontalAlignment(SwingConstants.RIGHT);
    } else {
      setText(null);
    }
    return this;
  }
}
