/*
 * Action that brings the tab of a TransactionViewFrame's notes panel to the front of its tabbed
 * pane.
 */
package com.xk72.charles.gui.transaction.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowNotesTabAction extends AbstractAction {

  final TransactionViewFrame frame;

  ShowNotesTabAction(TransactionViewFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.tabbedPane.setSelectedComponent(frame.notesPanel.getComponent());
  }
}
