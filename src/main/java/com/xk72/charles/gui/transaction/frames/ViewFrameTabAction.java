package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.transaction.TransactionViewPanel;

import javax.swing.JTabbedPane;

/**
 * Tab panel for a TransactionViewFrame. After each layout update it shows the frame's current
 * content again.
 */
final class ViewFrameTabAction extends TransactionViewPanel {

  private TransactionViewFrame frame;

  ViewFrameTabAction(TransactionViewFrame transactionViewFrame, JTabbedPane tabbedPane) {
    super(tabbedPane);
    frame = transactionViewFrame;
  }

  @Override
  protected final void afterLayoutUpdate() {
    // Reselecting sets the current content again so that it is laid out in the new layout. The
    // first layout runs inside the super constructor, before the frame is set and with no content.
    if (frame != null) {
      frame.reselect();
    }
  }
}
