/*
 * Runnable that shows an information dialog with the given message and title over the active
 * window, hiding the owner's splash window while it is open.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

final class InfoDialogRunner implements Runnable {
   private AppSettingsHolder owner;
   private String message;
   private String title;

   InfoDialogRunner(AppSettingsHolder owner, String message, String title) {
      this.owner = owner;
      this.message = message;
      this.title = title;
   }

   @Override
   public final void run() {
      // The splash is null-checked both before and after, so the dialog also works when no splash
      // window exists.
      if (owner.splashWindow != null) owner.splashWindow.setVisible(false);
      ExtendedJOptionPane.showMessageDialog(
            KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
            message,
            title,
            JOptionPane.INFORMATION_MESSAGE);
      if (owner.splashWindow != null) owner.splashWindow.setVisible(true);
   }
}
