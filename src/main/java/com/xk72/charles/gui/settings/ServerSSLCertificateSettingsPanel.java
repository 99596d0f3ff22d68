/*
 * Lets the user choose or remove a custom SSL root certificate and commits that choice to the
 * proxy configuration on save. rootCertificate holds the pending choice. The constructor,
 * setRootCertificate and changeRootCertificate set it and then call updateForm, which shows the
 * certificate name or the automatic-certificate text and enables Remove only while a certificate
 * is set. Both button listeners get this panel. save compares the pending choice with the stored
 * one and, on a change, deletes the old certificate's file before storing the new value, which may
 * be null.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.ssl.CertificateConfiguration;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class ServerSSLCertificateSettingsPanel extends SettingsPanel
{
   private static final String AUTO_CERTIFICATE_TEXT = "Using automatically generated root certificate";

   private final JLabel certificateName;
   private final JPanel certificatePanel;
   private final JButton removeButton;

   /**
    * Null shows the automatic-certificate text. Until save runs, this value differs from the
    * configuration only in this panel.
    */
   CertificateConfiguration rootCertificate;

   public ServerSSLCertificateSettingsPanel()
   {
      super(CharlesContext.getInstance().getBundle().getString("settings.serverSSLCertificates.name"));
      this.setHelp(this.ctx.getBundle().getString("settings.serverSSLCertificates.help"));
      this.rootCertificate = this.ctx.getConfiguration().getProxyConfiguration().getSSLRootCertificate();
      this.add(LayoutFactory.wrappedText(this.ctx.getBundle().getString("settings.serverSSLCertificates.blurb")));
      this.certificateName = new JLabel();
      final JButton button = new JButton("Choose");
      // "wrap" with no count wraps after the three defined columns, so the label and both buttons
      // share one row. The first column fills and grows to hold the name.
      this.certificatePanel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow][][]"));
      this.certificatePanel.add(this.certificateName);
      // "wmin button" gives the button at least MigLayout's platform button width.
      this.certificatePanel.add(button, "wmin button");
      this.add(this.certificatePanel);
      button.addActionListener(new ServerCertificateImportAction(this));
      this.removeButton = new JButton("Remove");
      this.certificatePanel.add(this.removeButton, "wmin button");
      this.removeButton.addActionListener(new RemoveCertificateListener(this));
      this.removeButton.setEnabled(this.rootCertificate != null);
      this.updateForm();
   }

   void setRootCertificate(final CertificateConfiguration rootCertificate)
   {
      this.rootCertificate = rootCertificate;
      this.updateForm();
   }

   @Override
   public boolean save()
   {
      final ProxyConfiguration config = this.ctx.getConfiguration().getProxyConfiguration();
      final CertificateConfiguration configurationCert = config.getSSLRootCertificate();
      // This is a reference comparison. Choosing nothing new skips the block, but a different
      // object counts as a change even if it holds the same certificate.
      if (this.rootCertificate != configurationCert)
      {
         if (configurationCert != null && configurationCert.getFileAlias() != null)
         {
            // Only a stored certificate with a file alias has a file to delete. Removing the
            // certificate deletes that file and then stores null.
            this.ctx.getFileStore().deleteFile(configurationCert.getFileAlias());
         }
         config.setSSLRootCertificate(this.rootCertificate);
      }
      return true;
   }

   public void updateForm()
   {
      if (this.rootCertificate != null)
      {
         this.certificateName.setText(this.rootCertificate.getName());
         this.removeButton.setEnabled(true);
      }
      else
      {
         this.certificateName.setText("Using automatically generated root certificate");
         this.removeButton.setEnabled(false);
      }
   }

   /**
    * Static counterpart of setRootCertificate with the same effect: it sets the pending value and
    * refreshes the label and Remove button.
    */
   static void changeRootCertificate(ServerSSLCertificateSettingsPanel panel, CertificateConfiguration configuration)
   {
      panel.rootCertificate = configuration;
      panel.updateForm();
   }
}
