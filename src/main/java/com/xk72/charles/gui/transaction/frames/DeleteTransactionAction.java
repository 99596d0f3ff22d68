/*
 * Cancel button handler: removes the EditableTransaction currently in the frame, then selects the
 * transaction it was made from.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeleteTransactionAction implements ActionListener {

  private ComposeTransactionFrame frame;

  DeleteTransactionAction(ComposeTransactionFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent actionEvent) {
    EditableTransaction current = (EditableTransaction) frame.getCurrent();
    if (current != null) {
      // The source is read before remove, then selected once the frame has been refreshed.
      Transaction original = current.getSource();
      current.remove();
      frame.refresh();
      frame.selectionListener.select(original);
    }
  }
}
