package com.xk72.charles.gui.transaction.viewers.gen;

import javax.swing.table.DefaultTableModel;

/**
 * Table model whose cells can never be edited.
 */
class FLVBodyViewerClosure extends DefaultTableModel {
  final FLVBodyViewer viewer;

  FLVBodyViewerClosure(FLVBodyViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }
}
