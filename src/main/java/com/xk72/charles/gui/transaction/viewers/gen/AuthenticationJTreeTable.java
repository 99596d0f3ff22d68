/*
 * Tree table for the authentication viewer whose layout grows column 0's width, with the value 5,
 * and fits column 1 to the remaining width.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class AuthenticationJTreeTable extends JTreeTable {
  final AuthenticationViewer viewer;

  AuthenticationJTreeTable(AuthenticationViewer viewer, TreeTableModel model) {
    super(model);
    this.viewer = viewer;
  }

  @Override
  public void doLayout() {
    // Widths are set before super.doLayout so the standard layout works with them.
    ContainerUtils.growColumnWidth(this, 0, 5);
    ContainerUtils.fitColumnToRemaining(this, 1);
    super.doLayout();
  }  
}
