package com.xk72.charles.gui.lib;

/**
 * Receives the new state of a boolean option changed in a view.
 */
public interface BooleanChangeCallback {

  /**
   * Callback from the view saying the value has changed
   * @param setDontAskMe the new value
   */
  void setSavePrompt(boolean setDontAskMe);
}
