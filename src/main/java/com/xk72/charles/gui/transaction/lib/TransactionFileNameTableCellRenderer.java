/*
 * Table cell renderer that shows, for Transaction values, the path PanelSaveTask.transactionPath
 * builds instead of the inherited text.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.lib.PanelSaveTask;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JTable;

public class TransactionFileNameTableCellRenderer
  extends TransactionTableCellRenderer
{
  public TransactionFileNameTableCellRenderer()
  {
    super();
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                 int row, int column)
  {
    // The inherited rendering runs first so the text set below overrides it. Other values keep the
    // parent's text, and the same component is returned for every cell.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    if (value instanceof Transaction)
    {
      Transaction transaction = (Transaction) value;

      setText(PanelSaveTask.transactionPath(transaction, true));
    }

    return this;
  }
}
