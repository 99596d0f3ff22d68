/*
 * On Compose, a valid URL is sent and the dialog closed; otherwise the dialog stays open with the
 * input flagged by tryParseURL.
 */
package com.xk72.charles.gui.session.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

final class OkButtonListener implements ActionListener {
  private ComposeDialog dialog;

  OkButtonListener(ComposeDialog theDialog) {
    dialog = theDialog;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    URL url = dialog.tryParseURL();
    if (url != null) {
      dialog.sendRequest(url);
      dialog.closeDialog();
    }
  }
}
