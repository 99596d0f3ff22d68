/*
 * Draws one centred icon for a ModelNode cell, chosen by IconManager.nodeIcon from the "tree" icon
 * set, with "generic" used when no name comes back. Other values get no icon. Text and border are
 * cleared for every cell, so only the icon shows.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.IconManager;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class TransactionIconTableCellRenderer extends DefaultTableCellRenderer.UIResource {

  public TransactionIconTableCellRenderer() {
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value instanceof ModelNode) {
      String iconName = IconManager.nodeIcon((ModelNode) value);
      if (iconName != null) {
        setIcon(IconLoader.getIcon(iconName, "tree"));
      } else {
        setIcon(IconLoader.getIcon("generic", "tree"));
      }
    } else {
      setIcon(null);
    }
    setText(null);
    // Clearing the border drops the focus border that the super call may have set.
    setBorder(null);
    setHorizontalAlignment(SwingConstants.CENTER);
    return this;
  }
}
