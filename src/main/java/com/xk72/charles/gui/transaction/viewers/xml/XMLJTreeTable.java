package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

/**
 * The XML tree table: the name column gets a little room and the value column the rest.
 */
class XMLJTreeTable extends JTreeTable {
  final XMLTreeBodyViewer viewer;

  XMLJTreeTable(XMLTreeBodyViewer viewer, TreeTableModel model) {
    super(model);
    this.viewer = viewer;
  }

  @Override
  public void doLayout() {
    // Widths are set before super.doLayout so this layout pass already uses them.
    ContainerUtils.growColumnWidth(this, 0, 5);
    ContainerUtils.fitColumnToRemaining(this, 2);
    super.doLayout();
  }
}
