/*
 * Revert button handler: replaces the working transaction with a new clone of its source. It then
 * clears the frame and loads the same EditableTransaction again, so the views show the restored
 * values.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RevertTransactionAction implements ActionListener {

  private ComposeTransactionFrame frame;

  RevertTransactionAction(ComposeTransactionFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent actionEvent) {
    EditableTransaction current = (EditableTransaction) frame.getCurrent();
    if (current != null) {
      current.setTransaction((Transaction) current.getSource().clone());
      frame.refresh();
      frame.setContent(current);
    }
  }
}
