/*
 * Action that opens a ComposeDialog over the main frame. When the user confirms, the dialog calls
 * compose, which adds the request to this action's session.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;

public class ComposeNewAction extends AbstractComposeAction {
  public ComposeNewAction(Session session) {
    super("Compose New\u2026", session);
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    JDialog dialog = new ComposeDialog(CharlesFrame.getMainFrame(), this);
    dialog.setVisible(true);
  }

}
