/*
 * Prompts for a PKCS#12 keystore password in a modal dialog, then passes the entered password and
 * a remember flag to rememberPassword. The main frame is brought forward if one exists; otherwise
 * null is given as the dialog's frame. The storage warning appears at most once per loader
 * instance.
 */
package com.xk72.charles.gui.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.ssl.PKCS12CertificateLoader;

import java.io.File;

public final class PKCS12CertificateLoaderWithGUI extends PKCS12CertificateLoader {
  /**
   * Set after the first warning so later prompts from this instance skip it.
   */
  private boolean rememberPromptShown;

  @Override
  protected final char[] askPassword(String host, File keyStore, String message, boolean incorrect) {
    CharlesFrame charlesFrame;
    try {
      (charlesFrame = CharlesFrame.getCharlesFrame()).bringToFront();
    } catch (NoCharlesFrameException e) {
      charlesFrame = null;
    }
    MySettingsPanel panel = new MySettingsPanel(this, host, message, incorrect);
    SettingsDialog settingsDialog;
    (settingsDialog = new SettingsDialog(charlesFrame, panel)).setModal(true);
    settingsDialog.setSaveConfig(false);
    // The password is read only when showAndWait returns 2; any other result returns null and
    // stores nothing.
    if (settingsDialog.showAndWait() == 2) {
      char[] pw;
      if ((pw = panel.passwordField.getPassword()) != null) {
        boolean store;
        // Warn once before keeping the password permanently
        if ((store = panel.permanently.isSelected()) && !this.rememberPromptShown) {
          int opt;
          // Storage goes ahead only if the options dialog returns 0; otherwise the checked box is
          // overridden to false.
          store = (opt = CharlesContext.getInstance().options("Remember Password", "Charles stores passwords in a secure container that is difficult, but not impossible to crack. Please don\u2019t remember sensitive passwords.", "Remember Password", 2, null, null)) == 0;
          this.rememberPromptShown = true;
        }
        this.rememberPassword(keyStore, pw, store);
      }
      return pw;
    } else {
      return null;
    }
  }
}
