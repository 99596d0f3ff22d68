/*
 * A tree-table for the SOAP viewer that resizes its columns on every layout pass. Column 0 grows
 * by 5 and column 2 fills the remaining width before the normal layout runs.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class SOAPJTreeTable extends JTreeTable {
  final SOAPBodyViewer viewer;

  SOAPJTreeTable(SOAPBodyViewer soapBodyViewer, TreeTableModel treeTableModel) {
    super(treeTableModel);
    this.viewer = soapBodyViewer;
  }

  @Override
  public void doLayout() {
    // Column sizing comes first so that super.doLayout uses it.
    ContainerUtils.growColumnWidth(this, 0, 5);
    ContainerUtils.fitColumnToRemaining(this, 2);
    super.doLayout();
  }
}
