/*
 * When a mouse press lands on the held table's model column 0, wherever that column has been
 * dragged, flips the handler's enabled state through toggleAllEnabled; presses on other columns do
 * nothing.
 */
package com.xk72.charles.gui.lib;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class HeaderClickAdapter extends MouseAdapter {

  private DialogPlacement tableHolder;
  private EditableTableModel<?> handler;

  HeaderClickAdapter(DialogPlacement tableHolder, EditableTableModel<?> handler) {
    this.tableHolder = tableHolder;
    this.handler = handler;
  }

  public final void mousePressed(MouseEvent event) {
    Point point = new Point(event.getX(), event.getY());
    int col = tableHolder.table.columnAtPoint(point);
    // columnAtPoint gives -1 when the press lies beyond the last column.
    if (col == -1) {
      return;
    }
    // Columns may be reordered, so map the view column to the model column
    int modelCol = tableHolder.table.convertColumnIndexToModel(col);
    if (modelCol == 0) {
      ((CheckColumnTableModel)handler).toggleAllEnabled();
    }
  }

}
