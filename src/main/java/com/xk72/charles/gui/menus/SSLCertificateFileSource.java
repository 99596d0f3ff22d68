/*
 * Save target that copies an existing certificate file from the SSL manager to the chosen file,
 * picking the PEM or PKCS#12 copy by which of the two filter instances was selected. It supplies
 * no default file or filter and approves any file unchanged.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.SaveTarget;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.repeat.FileCopier;

import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.filechooser.FileFilter;

final class SSLCertificateFileSource implements SaveTarget {
    private ExtensionFileFilter pemFilter;
    private ExtensionFileFilter p12Filter;
    private SaveSSLCACertificateAction action;

    SSLCertificateFileSource(SaveSSLCACertificateAction action, ExtensionFileFilter pemFilter, ExtensionFileFilter p12Filter) {
        this.pemFilter = pemFilter;
        this.p12Filter = p12Filter;
    }

    @Override
    public final File getFile() {
        return null;
    }

    @Override
    public final void setFile(File file) {
    }

    @Override
    public final File approveFile(File file) {
        return file;
    }

    @Override
    public final FileFilter getFileFilter() {
        return null;
    }

    @Override
    public final void saveToFile(File file, FileFilter filter) throws FileNotFoundException {
        // Filters are compared by identity, so only the exact instances passed to the constructor
        // match; any other filter writes nothing and throws nothing.
        if (filter == pemFilter) {
            File certificateFile = CharlesContext.getInstance().getSSLManager().getPemCertificateFile();
            // A missing source file fails with FileNotFoundException instead of producing a copy.
            if (certificateFile.exists()) {
                FileCopier.copyFile(certificateFile, file);
            } else {
                throw new FileNotFoundException("Couldn't find certifiate file.");
            }
        } else if (filter == p12Filter) {
            File certificateFile = CharlesContext.getInstance().getSSLManager().getCertificateFile();
            if (certificateFile.exists()) {
                FileCopier.copyFile(certificateFile, file);
            } else {
                throw new FileNotFoundException("Couldn't find certifiate file.");
            }
        }
    }
}
