/*
 * Action listener that takes the current text of a token field, passes it to the settings panel's
 * showToken, and then has that panel save its authentication settings.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

final class GistAuthSaveListener implements ActionListener {
   private JTextField tokenField;
   private GistIntegrationSettingsPanel panel;

   GistAuthSaveListener(GistIntegrationSettingsPanel panel, JTextField tokenField) {
      this.panel = panel;
      this.tokenField = tokenField;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      // The field is read when the action fires, so the latest typed token is used.
      this.panel.showToken(this.tokenField.getText());
      this.panel.saveAuth();
   }
}
