/*
 * JTreeTable that, before every layout pass, grows column 0 and gives column 1 the remaining
 * width, then lays out as usual.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

/**
 * Tree table that adjusts its columns before each layout.
 */
class GeneralPanelJTreeTable extends JTreeTable
{
  final GeneralPanel outer;

  GeneralPanelJTreeTable(GeneralPanel panel, TreeTableModel model)
  {
    super(model);
    this.outer = panel;
  }

  @Override
  public void doLayout()
  {
    // Widths are set before super.doLayout() so the standard layout applies them.
    ContainerUtils.growColumnWidth(this, 0, 5);
    ContainerUtils.fitColumnToRemaining(this, 1);
    super.doLayout();
  }
}
