/*
 * Handles the boolean callback from the clear-session confirmation dialog. When the value is true,
 * it turns off the prompt-to-clear setting and saves the configuration, so later clears skip the
 * dialog.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.BooleanChangeCallback;

final class ClearPromptListener implements BooleanChangeCallback {
  private ClearSessionAction action;

  ClearPromptListener(ClearSessionAction action) {
  }

  @Override
  public final void setSavePrompt(boolean value) {
    if (value) {
      CharlesContext context = CharlesContext.getInstance();
      context.getConfiguration().getUserInterfaceConfiguration().setPromptToClearSession(false);
      context.saveConfig();
    }
  }
}
