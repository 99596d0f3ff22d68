package com.xk72.charles.gui.transaction.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that selects the notes tab of the frame.
 */
class TransactionViewFrameClosure3 extends AbstractAction {

  final TransactionViewFrame frame;

  TransactionViewFrameClosure3(TransactionViewFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.tabbedPane.setSelectedComponent(frame.notesPanel.getComponent());
  }
}
