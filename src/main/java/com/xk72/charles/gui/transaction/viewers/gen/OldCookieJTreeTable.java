/*
 * Tree table for the old cookie viewer whose layout grows column 0's width, with the value 5, and
 * fits column 1 to the remaining width before the standard layout runs.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class OldCookieJTreeTable extends JTreeTable {
  final OldCookieViewer viewer;

  OldCookieJTreeTable(OldCookieViewer viewer, TreeTableModel model) {
    super(model);
    this.viewer = viewer;
  }

  @Override
  public void doLayout() {
    ContainerUtils.growColumnWidth(this, 0, 5);
    ContainerUtils.fitColumnToRemaining(this, 1);
    super.doLayout();
  }  
}
