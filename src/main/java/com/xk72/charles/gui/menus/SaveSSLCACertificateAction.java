/*
 * Opens a configured file chooser that offers PEM and CER certificate formats, with PEM
 * preselected and a default file name in the current directory. The save itself is done by
 * FileChooserUtil.saveFile with an SSLCertificateFileSource that holds both filters.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public class SaveSSLCACertificateAction extends AbstractAction {
    public SaveSSLCACertificateAction() {
        super("Save Charles Root Certificate…");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = FileChooserUtil.configuredFileChooser();
        ExtensionFileFilter filterPem = new ExtensionFileFilter("pem", "Base 64 encoded certificate");
        ExtensionFileFilter filterCer = new ExtensionFileFilter("cer", "Binary certificate");

        chooser.addChoosableFileFilter(filterPem);
        chooser.addChoosableFileFilter(filterCer);
        chooser.setFileFilter(filterPem);
        // With the all-files filter removed, the selected filter is always one of the two
        // instances passed to SSLCertificateFileSource.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The default name has no extension, and which extension is used is left to the save path.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), "charles-ssl-proxying-certificate"));

        // Both filter instances are passed so that the source can compare them against the filter
        // chosen at save time.
        FileChooserUtil.saveFile(chooser, new SSLCertificateFileSource(this, filterPem, filterCer));
    }
}
