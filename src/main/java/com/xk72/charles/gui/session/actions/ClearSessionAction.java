/*
 * Clears a session's transactions, first asking for confirmation when the configuration says to
 * prompt. Subclasses supply clear and the title shown in the question. The warning dialog offers
 * Clear and Cancel, and a ClearPromptListener attached to it can switch prompting off for later
 * runs.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class ClearSessionAction extends AbstractAction {
  protected abstract void clear();

  protected abstract String getTitle();

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    boolean ok = true;
    // With prompting off, ok stays true and clear runs at once.
    if (CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isPromptToClearSession()) {
      Object[] options = {"Clear", "Cancel"};
      int value = ExtendedJOptionPane.showOptionDialogWithCallback(
          KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
          "Are you sure that you want to CLEAR all of the transactions from \"" + getTitle() + "\"?",
          "Clear Session",
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
          null,
          options,
          options[0],
          new ClearPromptListener(this)
      );
      // "Clear" is at index 0, which equals OK_OPTION, so only that result counts as confirmation;
      // any other result leaves the session untouched.
      ok = value == JOptionPane.OK_OPTION;
    }
    if (ok) {
      clear();
    }
  }
}
