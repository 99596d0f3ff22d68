/*
 * When rows are inserted into the model, this listener focuses the owner's table and selects
 * exactly the inserted rows.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class InsertSelectionListener implements TableModelListener {
  private DialogPlacement owner;

  InsertSelectionListener(DialogPlacement owner) {
    this.owner = owner;
  }

  @Override
  public final void tableChanged(TableModelEvent event) {
    // Update and delete events are ignored.
    if(event.getType() == TableModelEvent.INSERT) {
      owner.table.grabFocus();
      owner.table.getSelectionModel().setSelectionInterval(event.getFirstRow(), event.getLastRow());
    }
  }
}
