package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FileChooserField;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Edit form for one client certificate entry: its location and the chosen certificate.
 */
class ClientSSLCertificatesSettingsPanel$MyFormPanel extends AbstractSettingsFormPanel<ClientSSLCertificatesConfiguration.ClientSSLCertificate> {
   /**
    * Shown in the label whenever the entry has no certificate.
    */
   private static final String noCertificateText = "No Certificate";
   private final FileChooserField source;
   final JLabel certificateName;
   private ClientSSLCertificatesConfiguration.ClientSSLCertificate value;
   CertificateConfiguration certificate;
   final ClientSSLCertificatesSettingsPanel owner;

   public ClientSSLCertificatesSettingsPanel$MyFormPanel(ClientSSLCertificatesSettingsPanel clientSSLCertificatesSettingsPanel, Component parent) {
      super("Edit Client SSL Certificate", parent);
      this.owner = clientSSLCertificatesSettingsPanel;
      this.setHelp(this.ctx.getBundle().getString("settings.clientSSLCertificates.editor.help"));
      // Field for the entry's location, saved back into the entry on save.
      this.source = new FileChooserField(null, false, false);
      this.add(this.source.getComponent());
      this.certificateName = new JLabel();
      JButton chooseButton = new JButton("Choose");
      JPanel certificatePanel = new JPanel(new MigLayout("wrap,fill", "[fill,grow][]"));
      certificatePanel.add(this.certificateName);
      certificatePanel.add(chooseButton, "wmin button");
      this.add(certificatePanel);
      String blurb;
      // The blurb note is added only when the bundle gives non-empty text.
      if ((blurb = this.ctx.getBundle().getString("settings.clientSSLCertificates.editor.blurb")) != null && blurb.length() > 0) {
         this.add(LayoutFactory.createNote(blurb), "span,left,growx");
      }

      // The import action is handed this form so it can put the chosen certificate on it.
      chooseButton.addActionListener(new ClientCertificateImportAction(this, clientSSLCertificatesSettingsPanel));
   }

   /**
    * Holds the certificate picked in the form; it reaches the entry only when save runs.
    */
   private void showCertificate(CertificateConfiguration configuration) {
      this.certificate = configuration;
      if (configuration != null) {
         this.certificateName.setText(this.certificate.getName());
      } else {
         this.certificateName.setText("No Certificate");
      }
   }

   @Override
   public void setValue(ClientSSLCertificatesConfiguration.ClientSSLCertificate value) {
      this.value = value;
      // The form keeps the entry's certificate separately so choosing one does not change the
      // entry until save.
      this.certificate = value.getCertificate();
      this.source.setValue(value.getLocation());
      if (value.getCertificate() != null) {
         this.certificateName.setText(value.getCertificate().getName());
      } else {
         this.certificateName.setText("No Certificate");
      }
   }

   @Override
   public ClientSSLCertificatesConfiguration.ClientSSLCertificate getValue() {
      // Returns the same entry instance that save mutates in place.
      return this.value;
   }

   @Override
   public boolean preSave() throws SettingsException {
      return super.preSave();
   }

   @Override
   public boolean save() {
      this.value.setLocation(this.source.getValue());
      this.value.setCertificate(this.certificate);
      return true;
   }
}
