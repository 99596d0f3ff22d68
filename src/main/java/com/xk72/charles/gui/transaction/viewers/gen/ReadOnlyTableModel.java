/*
 * Table model for the FLV body viewer that keeps DefaultTableModel's storage but reports every
 * cell as not editable.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import javax.swing.table.DefaultTableModel;

class ReadOnlyTableModel extends DefaultTableModel {
  final FLVBodyViewer viewer;

  ReadOnlyTableModel(FLVBodyViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }
}
