/*
 * Action listener that clears the settings panel's root certificate, passing null to
 * setRootCertificate each time its action fires.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveCertificateListener implements ActionListener {
  private ServerSSLCertificateSettingsPanel panel;

  RemoveCertificateListener(ServerSSLCertificateSettingsPanel panel) {
    this.panel = panel;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    panel.setRootCertificate(null);
  }
}
