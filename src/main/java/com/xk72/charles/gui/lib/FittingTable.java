/*
 * Table whose layout pass first fixes the width of the check column, then lets an optional
 * TableInitializer adjust the columns, and only then runs the normal JTable layout.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

class FittingTable extends JTable {
  private final DialogPlacement owner;
  final EditableTableModel<?> tableModel;
  final TableInitializer tableLayout;

  FittingTable(DialogPlacement owner, TableModel tableModel, EditableTableModel<?> model, TableInitializer tableLayout) {
    super(tableModel);
    this.owner = owner;
    this.tableModel = model;
    this.tableLayout = tableLayout;
  }

  @Override
  public void doLayout() {
    // For check-column models, column 0 gets its computed content width plus 15 pixels. That width
    // is used as both the preferred and the maximum width, so the column cannot grow.
    if(tableModel instanceof CheckColumnTableModel) {
      int margin = 15;
      int columnWidth = ContainerUtils.computeColumnWidth(this, 0);
      columnWidth += margin;
      TableColumn column;
      (column = ContainerUtils.getColumn2(this, 0)).setPreferredWidth(columnWidth);
      column.setMaxWidth(columnWidth);
    }
    // let the table layout adjust the columns
    if(tableLayout != null) {
      tableLayout.configure(this);
    }
    // super.doLayout runs last, so it distributes widths after the sizes above are set.
    super.doLayout();
  }
}
