/*
 * A diff tree-table that resizes its columns each time it lays out. Column 0 grows by 5 and column
 * 2 takes whatever width is left, and only then does the standard layout run.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;

class DiffXMLTreeBodyViewerClosure extends DiffJTreeTable {
  final DiffXMLTreeBodyViewer viewer;

  DiffXMLTreeBodyViewerClosure(DiffXMLTreeBodyViewer diffXMLTreeBodyViewer, TreeTableModel treeTableModel) {
    super(treeTableModel);
    this.viewer = diffXMLTreeBodyViewer;
  }

  @Override
  public void doLayout() {
    // Widths must be set before super.doLayout so the final layout uses them.
    ContainerUtils.growColumnWidth(this, 0, 5);
    ContainerUtils.fitColumnToRemaining(this, 2);
    super.doLayout();
  }
}
