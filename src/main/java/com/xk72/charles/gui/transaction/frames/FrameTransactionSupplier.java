/*
 * Returns the transaction field of a TransactionViewFrame, read on every call so it follows
 * whatever the frame holds at that moment.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.transaction.actions.TransactionHolder;
import com.xk72.charles.model.Transaction;

final class FrameTransactionSupplier implements TransactionHolder {

  private TransactionViewFrame frame;

  FrameTransactionSupplier(TransactionViewFrame frame) {
    this.frame = frame;
  }

  @Override
  public final Transaction getTransaction() {
    return frame.transaction;
  }
}
