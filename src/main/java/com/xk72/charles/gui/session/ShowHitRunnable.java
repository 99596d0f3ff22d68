/*
 * Deferred task that shows a find hit in the transaction view, but only if that view is the
 * frame's current panel when the task runs.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;

final class ShowHitRunnable implements Runnable {

  private ModelNodeHit hit;
  private SessionFrame frame;

  ShowHitRunnable(SessionFrame frame, ModelNodeHit hit) {
    this.frame = frame;
    this.hit = hit;
  }

  @Override
  public final void run() {
    if (frame.getCurrentViewPanel() == frame.transactionViewPanel)
      frame.transactionViewPanel.showHit(hit);
  }

}
