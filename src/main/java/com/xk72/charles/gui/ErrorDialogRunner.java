/*
 * Runnable that shows an error dialog over the active window and hides the owner's splash window
 * while the dialog is up. The dialog text joins the message with the throwable's own message.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

final class ErrorDialogRunner implements Runnable {
      private String message;
      private Throwable error;
      private String title;
      private AppSettingsHolder owner;

      ErrorDialogRunner(AppSettingsHolder owner, String message, Throwable error, String title) {
         this.owner = owner;
         this.message = message;
         this.error = error;
         this.title = title;
      }

      @Override
      public final void run() {
         // The splash is hidden so it is not shown over the dialog, and it is made visible again
         // after showMessageDialog returns.
         if (owner.splashWindow != null) owner.splashWindow.setVisible(false);
         String s = "";
         s += message != null ? message : "";
         s += error != null && error.getMessage() != null ? "\n\n" + error.getMessage() : "";
         // Trimming drops the blank-line separator when the message is null or empty. For example,
         // a null message and an error message "x" give "\n\nx", which trims to "x".
         s = s.trim();

         ExtendedJOptionPane.showMessageDialog(
                 KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                 s,
                 title,
                 JOptionPane.ERROR_MESSAGE);

         if (owner.splashWindow != null) owner.splashWindow.setVisible(true);
      }
   }
