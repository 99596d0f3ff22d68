/*
 * Sorts a table through a TableSorter by the model column whose header is single-clicked. Clicking
 * the same column again flips the direction, and a different column always starts ascending.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

final class HeaderClickListener extends MouseAdapter {

  private boolean ascending;
  private int lastSortColumn;
  private JTable table;
  private TableSorter sorter;
  private TableSorter secondarySorter;

  HeaderClickListener(TableSorter sorter2, JTable table2, TableSorter tableSorter2) {
    table = table2;
    sorter = tableSorter2;
  }

  @Override
  public final void mouseClicked(MouseEvent mouseEvent) {
    TableColumnModel colModel = table.getColumnModel();
    int columnModelIndex = colModel.getColumnIndexAtX(mouseEvent.getX());
    int modelIndex = table.convertColumnIndexToModel(columnModelIndex);

    // Double clicks and clicks outside any column are ignored; with lastSortColumn starting at 0
    // and ascending at false, a first click on column 0 still sorts ascending.
    if (mouseEvent.getClickCount() == 1 && modelIndex != -1) {
      boolean sortUpwards;
      if (modelIndex == lastSortColumn) {
        sortUpwards = !ascending;
      }
      else {
        sortUpwards = true;
      }
      lastSortColumn = modelIndex;
      this.ascending = sortUpwards;
      sorter.sortByColumn(modelIndex, sortUpwards);
    }
  }
}
