/*
 * Lets the user pick a PKCS#12 file, copies it into the file store and tries to add it to the SSL
 * manager's root store. The panel shows the file as its root certificate only when the root store
 * returns a non-null result; otherwise the stored copy is deleted by its key. An IOException is
 * reported through the context's error dialog.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.store.FileStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

final class ServerCertificateImportAction implements ActionListener {

    private ServerSSLCertificateSettingsPanel panel;

    ServerCertificateImportAction(ServerSSLCertificateSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        JFileChooser fc = FileChooserUtil.configuredFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle("Choose a PKCS#12 certificate file");
        fc.setFileFilter(new ExtensionFileFilter(new String[]{
                "p12",
                "pkcs12"
        }, "PKCS#12 key file"));
        int r = fc.showOpenDialog(this.panel);
        if (r == JFileChooser.APPROVE_OPTION) {
            try {
                File file = fc.getSelectedFile();
                // The file store comes from the shared context instance, while the SSL manager
                // below comes from the panel's ctx field.
                FileStore fileStore = CharlesContext.getInstance().getFileStore();
                String key = fileStore.importFile(file);
                CertificateConfiguration oConfig = new CertificateConfiguration(file.getName(), key);
                if (this.panel.ctx.getSSLManager().getRootStore().addCertificate(oConfig, "SSL Root Certificate for Charles SSL Proxying") != null) {
                    this.panel.setRootCertificate(oConfig);
                } else {
                    // Deleting by the same key undoes the import above, so a rejected certificate
                    // does not stay in the file store.
                    fileStore.deleteFile(key);
                }
            } catch (IOException ex) {
                // This catches an IOException from the import or from the delete, and in the
                // second case the rejected copy can remain.
                CharlesContext.getInstance().error("Certificate Error", "Failed to store the certificate.", ex);
            }
        }
    }
}
