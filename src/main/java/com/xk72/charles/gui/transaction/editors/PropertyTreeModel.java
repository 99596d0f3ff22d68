/*
 * Tree-table row model that makes the value column of PropertyTreeTableNode rows editable and
 * leaves every other cell to the parent class's rule. setValueAt hands the new value to the node's
 * writeValue, and an EditorException is swallowed, so a rejected edit shows no error. Writes to
 * any other kind of node are dropped rather than passed to the parent.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.treetable.TreeTableRow;
import com.xk72.charles.gui.transaction.viewers.lib.PropertyTreeTableNode;

final class PropertyTreeModel extends TreeTableRow {
  private FormFieldsViewer editor;

  PropertyTreeModel(FormFieldsViewer formFieldsViewer, Object root) {
    super(root);
  }

  @Override
  public boolean isCellEditable(Object node, int column) {
    if (node instanceof PropertyTreeTableNode && column == 1) {
      return true;
    } else {
      return super.isCellEditable(node, column);
    }
  }

  @Override
  public void setValueAt(Object value, Object node, int column) {
    if (node instanceof PropertyTreeTableNode) {
      try {
        ((PropertyTreeTableNode) node).writeValue(value);
      } catch (EditorException e) {
        // the value is left unchanged
      }
    }
  }
}
