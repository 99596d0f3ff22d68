package com.xk72.charles.gui.transaction.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that selects the frame's current left transaction panel.
 */
class TransactionViewFrameClosure4 extends AbstractAction {

  final TransactionViewFrame frame;

  TransactionViewFrameClosure4(TransactionViewFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.tabbedPane.setSelectedComponent(frame.transactionPanels.getCurrentLeftPanel().getComponent());
  }
}
