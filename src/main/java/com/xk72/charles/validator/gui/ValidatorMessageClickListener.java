/*
 * Opens the location of a validation message when its row in the message tree is double-clicked.
 * The row's ValidatorMessage goes to ValidatorMessageViewer.findMessageHit, which turns its line
 * and column into a hit in the decoded response body. That hit is passed to the navigator's
 * select. When the navigator is a ValidatorSessionFrame, this ends in
 * ValidatorTransactionViewFrame.showHit, which picks the response tab.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * <p>Extra mouse listener for managing double-clicks on nodes of the message
 * tree in the validation panel.</p>
 *
 * @see ValidatorMessageViewer
 */
final class ValidatorMessageClickListener extends MouseAdapter {
  private ValidatorMessageViewer viewer;
  private NodeSelectionListener       navigator;

  ValidatorMessageClickListener(ValidatorMessageViewer messageViewer, NodeSelectionListener selectionListener) {
    viewer     = messageViewer;
    navigator  = selectionListener;
  }

  @Override
  public final void mouseClicked(MouseEvent event) {
    if(event.isConsumed()) {
      /* ignore consumed events */
      return;
    }
    if(event.getClickCount() == 2) {
      int rows = viewer.treeTable.rowAtPoint(event.getPoint());
      int cols = viewer.treeTable.columnAtPoint(event.getPoint());
      // Only the first column counts, and rowAtPoint gives -1 when the point is below the rows, so
      // any other double-click falls through without being consumed.
      if(cols == 0 && rows >= 0) {
        DefaultTreeTableNode value = (DefaultTreeTableNode)viewer.treeTable.getModel().getValueAt(rows, 0);
        if(value.getUserObject() != null && value.getUserObject() instanceof ValidatorMessage) {
          ValidatorMessage     validatorMessage = (ValidatorMessage)value.getUserObject();
          ValidatorTransaction ts               = (ValidatorTransaction)viewer.nodes[0];
          ModelNodeHit hit = ValidatorMessageViewer.findMessageHit(ts, validatorMessage);
          navigator.select(hit);
        }
        // The event is consumed even when the row holds no message, so listeners that skip
        // consumed events ignore this double-click.
        event.consume();
      }
    }
  }
}
