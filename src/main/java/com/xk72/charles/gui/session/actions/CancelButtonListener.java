/*
 * Closes the compose dialog from its Cancel button without composing a request.
 */
package com.xk72.charles.gui.session.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener {
  private ComposeDialog dialog;

  CancelButtonListener(ComposeDialog theDialog) {
    dialog = theDialog;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    dialog.closeDialog();
  }
}
