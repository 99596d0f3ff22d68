package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class SetCookieViewer$1 extends JTreeTable {
  final SetCookieViewer this$0;

  SetCookieViewer$1(SetCookieViewer setcookieviewer, TreeTableModel model) {
    super(model);
    this$0 = setcookieviewer;
  }

  @Override
  public void doLayout() {
    // Column widths are set before super.doLayout() so the layout uses them. Column 0 grows and
    // column 1 takes the remaining width.
    ContainerUtils.growColumnWidth(this, 0, 5);
    ContainerUtils.fitColumnToRemaining(this, 1);

    super.doLayout();
  }
}
