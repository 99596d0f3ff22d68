package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

/**
 * Asks the user to choose one of the options and stores the chosen index, or
 * JOptionPane.CLOSED_OPTION, in result[0]. Without options the dialog offers the buttons of the
 * option type. The splash is hidden while the dialog is open.
 */
final class ShowOptionPaneTask implements Runnable {
   private AppSettingsHolder owner;
   private String details;
   private int[] result;
   private String message;
   private String title;
   private int optionType;
   private String[] options;
   private String defaultOption;

   ShowOptionPaneTask(AppSettingsHolder owner, String details, int[] result, String message, String title, int optionType, String[] options, String defaultOption) {
      this.owner = owner;
      this.details = details;
      this.result = result;
      this.message = message;
      this.title = title;
      this.optionType = optionType;
      this.options = options;
      this.defaultOption = defaultOption;
   }

   @Override
   public final void run() {
      // Hidden so the splash does not sit over the dialog while it waits for an answer.
      if (owner.splashWindow != null) owner.splashWindow.setVisible(false);
      // Details, a blank line, then the message. For example, "Port busy" and "Retry?" give "Port
      // busy\n\nRetry?".
      String text = details != null ? details + "\n\n" + message : message;
      // result needs at least one element; only result[0] is written. The parent is the active
      // window, or none.
      result[0] = ExtendedJOptionPane.showOptionDialog(
            KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
            text,
            title,
            optionType,
            JOptionPane.WARNING_MESSAGE,
            null,
            options,
            defaultOption);
      // Shown again only if the splash still exists.
      if (owner.splashWindow != null) owner.splashWindow.setVisible(true);
   }
}
