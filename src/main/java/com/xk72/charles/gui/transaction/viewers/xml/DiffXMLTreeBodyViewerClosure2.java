/*
 * A diff tree-table that resizes its columns on each layout pass. It widens column 0 by 5, fits
 * column 2 to the remaining space, then hands off to the normal layout.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;

class DiffXMLTreeBodyViewerClosure2 extends DiffJTreeTable {
  final DiffXMLTreeBodyViewer viewer;

  DiffXMLTreeBodyViewerClosure2(DiffXMLTreeBodyViewer diffXMLTreeBodyViewer, TreeTableModel treeTableModel) {
    super(treeTableModel);
    this.viewer = diffXMLTreeBodyViewer;
  }

  @Override
  public void doLayout() {
    // Widths are adjusted first so that super.doLayout applies the new sizes.
    ContainerUtils.growColumnWidth(this, 0, 5);
    ContainerUtils.fitColumnToRemaining(this, 2);
    super.doLayout();
  }
}
