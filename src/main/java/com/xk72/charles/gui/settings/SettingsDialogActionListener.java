/*
 * Action listener that closes the given settings dialog on any action event it receives.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsDialogActionListener implements ActionListener {
   private SettingsDialog dialog;

   SettingsDialogActionListener(SettingsDialog settingsDialog) {
      this.dialog = settingsDialog;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      this.dialog.closeDialog();
   }
}
