/*
 * Opens the sequence settings dialog, holding a new settings panel, over whichever window is
 * active when the action fires.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.settings.SequenceSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SequenceSettingsAction implements ActionListener {

  private AbstractSessionFrame frame;

  SequenceSettingsAction(AbstractSessionFrame frame) {
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    SequenceSettingsPanel settings = new SequenceSettingsPanel();

    Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

    SettingsDialog dialog;
    // The active window is passed to the constructor that matches its type. Every window that is
    // not a Frame is cast to Dialog.
    if (window instanceof Frame) {
      dialog = new SettingsDialog((Frame) window, "Sequence Settings", settings);
    } else {
      dialog = new SettingsDialog((Dialog) window, "Sequence Settings", settings);
    }

    dialog.setVisible(true);
  }

}
