/*
 * Keeps a MemoryJTable's remembered column state in step with changes to its column model: view
 * positions indexed by model column, and column widths. Each handler returns at once while the
 * table's changingColumns flag is set, so changes the table makes itself are not recorded. On the
 * first event the state is initialised from the table instead of adjusted; later adds, moves and
 * removals shift or rebuild the positions array. Adds and removals then redistribute column
 * widths, and every recorded change ends by firing a state change with the column model.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

final class ColumnModelWatcher implements TableColumnModelListener {
  private MemoryJTable table;

  ColumnModelWatcher(MemoryJTable table2) {
    table = table2;
  }

  @Override
  public final void columnAdded(TableColumnModelEvent event) {
    if (table.changingColumns) {
      return;
    }
    TableColumn col = table.getColumnModel().getColumn(event.getToIndex());
    int modelIndex = col.getModelIndex();

    // On first use init captures the current layout; the added column's width is then zeroed so
    // the block below gives it a fresh width.
    if (!table.columnStates.isInitialised()) {
      table.columnStates.init(table);

      table.columnStates.sizes[modelIndex] = 0;
    }
    else {
      // Every position at or past the insert point moves right by one, then the new column takes
      // the insert point; inserting at 2 turns {0,1,2} into {0,1,3} before the new column is set
      // to 2.
      for (int a = 0; a < table.columnStates.positions.length; a++) {
        if (table.columnStates.positions[a] >= event.getToIndex()) {
          table.columnStates.positions[a]++;
        }
      }
      table.columnStates.positions[modelIndex] = event.getToIndex();
    }
    if (table.columnStates.sizes[modelIndex] == 0) {
      boolean fixedWidth = table.fixedWidthColumns != null && table.fixedWidthColumns[modelIndex];
      if (fixedWidth) {
        table.columnStates.sizes[modelIndex] = table.getDefaultWidth(event.getToIndex());
      }
      else {
        // A column that is not fixed-width gets an even share of the table width: a 600-pixel
        // table with 3 columns gives 200.
        table.columnStates.sizes[modelIndex] = table.getWidth() / table.getColumnModel().getColumnCount();
      }
    }
    MemoryJTable.distributeColumnWidths(table, table.fixedWidthColumns, table.columnStates.sizes);
    table.columnStates.fireStateChange(table.getColumnModel());
  }

  @Override
  public final void columnMarginChanged(ChangeEvent arg0) {
    // do nothing
  }

  @Override
  public final void columnMoved(TableColumnModelEvent event) {
    if (table.changingColumns) {
      return;
    }
    // A move that ends at its starting index records nothing and fires no state change.
    if (event.getFromIndex() != event.getToIndex()) {
      if (!table.columnStates.isInitialised()) {
        table.columnStates.init(table);
      }
      else {
        // Positions are rebuilt from scratch: -1 first marks every model column as not shown, then
        // each visible column writes its view index.
        for (int a = 0; a < table.columnStates.positions.length; a++) {
          table.columnStates.positions[a] = -1;
        }
        for (int a = 0; a < table.getColumnCount(); a++) {
          TableColumn col = table.getColumnModel().getColumn(a);
          int modelIndex = col.getModelIndex();
          table.columnStates.positions[modelIndex] = a;
        }
      }
      table.columnStates.fireStateChange(table.getColumnModel());
    }
  }

  @Override
  public final void columnRemoved(TableColumnModelEvent event) {
    if (table.changingColumns) {
      return;
    }
    if (!table.columnStates.isInitialised()) {
      table.columnStates.init(table);
    }
    else {
      // The removed column's position becomes -1 and later ones shift left; removing view index 1
      // turns {0,1,2} into {0,-1,1}.
      for (int a = 0; a < table.columnStates.positions.length; a++) {
        if (table.columnStates.positions[a] == event.getFromIndex()) {
          table.columnStates.positions[a] = -1;
        }
        else if (table.columnStates.positions[a] > event.getFromIndex()) {
          table.columnStates.positions[a]--;
        }
      }
    }
    MemoryJTable.distributeColumnWidths(table, table.fixedWidthColumns, table.columnStates.sizes);
    table.columnStates.fireStateChange(table.getColumnModel());
  }

  @Override
  public final void columnSelectionChanged(ListSelectionEvent arg0) {
    // do nothing
  }
}
