/*
 * Action that selects the tab holding the current left panel of the frame's transaction panels,
 * looked up each time it runs.
 */
package com.xk72.charles.gui.transaction.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowRequestTabAction extends AbstractAction {

  final TransactionViewFrame frame;

  ShowRequestTabAction(TransactionViewFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.tabbedPane.setSelectedComponent(frame.transactionPanels.getCurrentLeftPanel().getComponent());
  }
}
