/*
 * Action listener that calls save with true on the dialog given at construction whenever its
 * action event fires.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsDialogSaveAction implements ActionListener {
  private SettingsDialog dialog;

  SettingsDialogSaveAction(SettingsDialog settingsDialog) {
    this.dialog = settingsDialog;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    dialog.save(true);
  }
}
