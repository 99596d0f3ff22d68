package com.xk72.charles.gui.session.tables;

import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.lib.NumberFormatter;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders Long cells right-aligned as durations in milliseconds; any other value shows an empty cell.
 */
@SuppressWarnings("serial")
public class DurationTableCellRenderer extends DefaultTableCellRenderer.UIResource {

  private final BaseFlag formatter = new NumberFormatter();

  public DurationTableCellRenderer() {
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // The super call sets colours, font and border for selection and focus. The text it sets is
    // then replaced.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value instanceof Long) {
      setText(formatter.formatDuration(((Long) value).longValue()));
      setHorizontalAlignment(SwingConstants.RIGHT);
    } else {
      // This one component paints every cell, so null clears the text left from the previous cell.
      setText(null);
    }
    return this;
  }
}
