/*
 * Handles the Register button by trimming both fields and doing nothing unless both are non-empty.
 * The license lookup returns either a failure reason or null. A reason is shown as a warning, and
 * the dialog stays open for correction. On null, the name and key are stored in the registration
 * configuration, and the application exits after telling the user to start it again.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.LicenseUtil;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class RegisterSubmitListener implements ActionListener {
  private RegisterFrame frame;

  RegisterSubmitListener(RegisterFrame r) {
    this.frame = r;
  }

  public final void actionPerformed(ActionEvent e) {
    String name = frame.tName.getText().trim();
    String serial = frame.tSerial.getText().trim();
    if (name.length() > 0 && serial.length() > 0) {
      String failureReason = LicenseUtil.lookup(name, serial);
      if (failureReason != null) {
        ExtendedJOptionPane.showMessageDialog(frame, failureReason, "Charles Registration", JOptionPane.WARNING_MESSAGE);
      } else {
        //  success
        ExtendedJOptionPane.showMessageDialog(frame, "Thank you for registering. Charles will now close. Please start Charles again to continue.", "Charles Registration", JOptionPane.INFORMATION_MESSAGE);
        CharlesContext cc = CharlesContext.getInstance();
        cc.getConfiguration().getRegistrationConfiguration().setName(name);
        cc.getConfiguration().getRegistrationConfiguration().setKey(serial);
        // The name and key are stored before the exit, so the restart the message asks for can
        // read them.
        cc.exit(0, true);
      }
    }
  }
}
