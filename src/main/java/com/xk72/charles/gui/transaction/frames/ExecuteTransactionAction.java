/*
 * Execute button handler: sends the frame's edited transaction through a new TransactionRepeater.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.repeat.TransactionRepeater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExecuteTransactionAction implements ActionListener {

  private ComposeTransactionFrame frame;

  ExecuteTransactionAction(ComposeTransactionFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent actionEvent) {
    EditableTransaction current = (EditableTransaction) frame.getCurrent();
    // Nothing is sent when no content is set or the view panel reports it cannot show, and each
    // click builds its own repeater.
    if (current != null && frame.viewPanel.canShow()) {
      TransactionRepeater repeater = new TransactionRepeater(current.getTransaction());
      repeater.execute();
    }
  }
}
