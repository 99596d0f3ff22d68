/*
 * When the option dialog closes, stores the state of the pane's "don't show again" checkbox
 * through its callback. The only exception is an OK/Cancel or Yes/No/Cancel pane closed with
 * Cancel.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

final class DialogCloseListener extends WindowAdapter {

   private ExtendedJOptionPane optionPane;

   DialogCloseListener(ExtendedJOptionPane optionPane) {
      this.optionPane = optionPane;
   }

   @Override
   final public void windowClosed(WindowEvent e) {
      if(optionPane.getOptionType() == JOptionPane.OK_CANCEL_OPTION || optionPane.getOptionType() == JOptionPane.YES_NO_CANCEL_OPTION) {
         Object result = optionPane.getValue();
         
         // Any value other than the Integer CANCEL_OPTION, including null or a non-Integer, still
         // stores the checkbox state.
         if(!(result instanceof Integer && ((Integer)result).intValue() == JOptionPane.CANCEL_OPTION)) {
            optionPane.callback.setSavePrompt(optionPane.dontShowAgain.isSelected());
         }
      }else {
         optionPane.callback.setSavePrompt(optionPane.dontShowAgain.isSelected());
      }
   }
}
