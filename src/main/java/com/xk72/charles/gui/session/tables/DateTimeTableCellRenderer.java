/*
 * Shows Date cells in a JTable as right-aligned formatted text, and gives a tooltip for the last
 * Date it drew. One renderer component paints every cell. getTableCellRendererComponent therefore
 * stores each Date in currentValue, and getToolTipText reads it back later.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.lib.BaseFlag;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class DateTimeTableCellRenderer extends DefaultTableCellRenderer.UIResource {

  public DateTimeTableCellRenderer() {
  }

  private final BaseFlag formatter = new NumberFormatter();

  private Date currentValue;

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // The super call sets colours, border and default text from the selection and focus state
    // first, so the lines below only override text and alignment.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value instanceof Date) {
      setText(formatter.formatDate((Date) value));
      setHorizontalAlignment(SwingConstants.RIGHT);
      currentValue = (Date) value;
    } else {
      // Any value that is not a Date, including null, is drawn as a blank cell.
      setText(null);
    }
    return this;
  }

  @Override
  public String getToolTipText(MouseEvent event) {
    if (currentValue != null) {
      return formatter.formatDateTooltip(currentValue);
    }
    return null;
  }
}
