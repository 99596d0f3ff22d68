/*
 * Lets the user pick a PKCS#12 file, copies it into the context's file store and shows the
 * resulting certificate configuration in the form panel. The configuration holds the file name
 * together with the key that the file store returns, not the selected path. A failure to store the
 * file is reported through the context's error dialog, and the form is left as it was.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

final class ClientCertificateImportAction implements ActionListener {

    private ClientSSLCertificatesSettingsPanel clientPanel;
    private ClientSSLCertificatesSettingsPanel.MyFormPanel formPanel;

    ClientCertificateImportAction(ClientSSLCertificatesSettingsPanel.MyFormPanel formPanel, ClientSSLCertificatesSettingsPanel clientPanel) {
        this.formPanel = formPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
       JFileChooser fc = FileChooserUtil.configuredFileChooser();
        // Directories cannot be picked.
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle("Choose a PKCS#12 certificate file");
        fc.setFileFilter(new ExtensionFileFilter(new String[]{
                "p12",
                "pkcs12"
        }, "PKCS#12 key file"));
        // The form panel is the parent of the chooser, and the chooser dialog is modal.
        int result = fc.showOpenDialog(this.formPanel);
        // Cancel or an error returns without changing anything.
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fc.getSelectedFile();
        try {
            // importFile returns the key of the stored copy, and later code finds the certificate
            // through that key rather than through the original location.
            String key = this.formPanel.owner.ctx.getFileStore().importFile(file);
            CertificateConfiguration certificateConfig = new CertificateConfiguration(file.getName(), key);
            // The form is updated only after a successful import, because an IOException jumps
            // past this line.
            this.formPanel.showCertificate(certificateConfig);
        } catch (IOException e2) {
            this.formPanel.owner.ctx.error("Certificate Error", "Failed to store the certificate.", e2);
        }
    }
}
