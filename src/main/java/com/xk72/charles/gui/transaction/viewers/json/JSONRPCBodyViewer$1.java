package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

/**
 * Tree table layout that sizes its columns before the default layout runs.
 */
class JSONRPCBodyViewer$1 extends JTreeTable {
   final JSONRPCBodyViewer viewer;

   JSONRPCBodyViewer$1(JSONRPCBodyViewer viewer, TreeTableModel model) {
      super(model);
      this.viewer = viewer;
   }

   @Override
   public void doLayout() {
      // The column widths must be set before super.doLayout() so they take effect in this same
      // pass.
      ContainerUtils.growColumnWidth(this, 0, 5);
      ContainerUtils.fitColumnToRemaining(this, 2);
      super.doLayout();
   }
}
