/*
 * Moves the table's selected rows down one place through the model's moveRows, then reselects the
 * rows at the positions it returns.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

final class MoveDownAction extends AbstractAction {
  final JTable table;
  MoveDownAction(JTable table) {
    this.table = table;
  }
  @Override
  public final void actionPerformed(ActionEvent e) {
    int[] selected = table.getSelectedRows();
    int[] newSelected;
    newSelected = ((EditableTableModel<?>)table.getModel()).moveRows(selected, 1);
    // The selection is cleared and then rebuilt as one single-row interval per returned index.
    table.getSelectionModel().clearSelection();
    for(int x : newSelected) {
      table.getSelectionModel().addSelectionInterval(x, x);
    }
  }
}
