/*
 * Builds the panel for a certificate password prompt: wrapped message text, a password field and a
 * remember checkbox. PKCS12CertificateLoaderWithGUI reads both controls directly after the dialog
 * closes.
 */
package com.xk72.charles.gui.ssl;

import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;

final class MySettingsPanel extends SettingsPanel {
  final JPasswordField passwordField;
  final JCheckBox permanently;
  final PKCS12CertificateLoaderWithGUI outer;

  MySettingsPanel(PKCS12CertificateLoaderWithGUI outer, String host, String title, boolean incorrect) {
    super("SSL Certificate Password");
    this.outer = outer;
    // When incorrect is true, a retry notice is prefixed to the title, and the host is appended
    // after the prompt sentence.
    this.add(LayoutFactory.wrappedText((incorrect ? "Incorrect password. Please try again.\n\n" : "") + title + "\nPlease enter the password for your certificate: " + host));
    this.passwordField = new JPasswordField();
    this.add(this.passwordField);
    this.permanently = new JCheckBox("Remember password");
    this.add(this.permanently);
  }

  @Override
  public final boolean save() {
    return true;
  }
}
