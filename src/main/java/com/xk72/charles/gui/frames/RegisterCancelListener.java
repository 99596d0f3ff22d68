/*
 * Closes the registration dialog when its Cancel button is pressed, disposing of it rather than
 * only hiding it.
 */
package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RegisterCancelListener implements ActionListener {
  private RegisterFrame frame;

  RegisterCancelListener(RegisterFrame r) {
    this.frame = r;
  }

  public final void actionPerformed(ActionEvent e) {
    frame.dispose();
  }
}
