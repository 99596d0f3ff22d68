/*
 * Summary table for the FLV body viewer whose column layout grows column 0's width, with the value
 * 5, and fits column 1 to the remaining width.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.MemoryJTable;

import javax.swing.table.TableModel;

class FLVSummaryJTable extends MemoryJTable {
  final FLVBodyViewer viewer;

  FLVSummaryJTable(FLVBodyViewer viewer, TableModel model, String stateKey) {
    super(model, stateKey);
    this.viewer = viewer;
  }

  @Override
  protected void layoutColumns() {
    ContainerUtils.growColumnWidth(this, 0, 5);
    ContainerUtils.fitColumnToRemaining(this, 1);
  }
}
