/*
 * Serves as the save target for a PKCS#12 export. It holds the password and file filter it was
 * constructed with, and it passes the password and chosen file to the export action's savePKCS12.
 * It supplies no default file or filter and accepts the chosen file as it is.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.SaveTarget;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

final class Pkcs12ExportChooser implements SaveTarget {
    private ExtensionFileFilter filter;
    private char[] password;
    private ExportSSLCACertificateAction action;

    Pkcs12ExportChooser(ExportSSLCACertificateAction v, ExtensionFileFilter f, char[] pass) {
        this.action = v;
        this.filter = f;
        this.password = pass;
    }

    @Override
    public final File getFile() {
        return null;
    }

    @Override
    public final FileFilter getFileFilter() {
        return null;
    }

    @Override
    public final File approveFile(File f) {
        // Accepts the chosen file as it is, with no extension added and no prompt.
        return f;
    }

    @Override
    public final void setFile(File selectedFile) {
    }

    @Override
    public final void saveToFile(File file, FileFilter filter) throws IOException {
        // The filters are compared by reference, so only a save that uses the exact filter
        // instance given to the constructor writes a file. Any other filter returns without
        // writing.
        if (filter == this.filter) {
            action.savePKCS12(this.password, file);
        }
    }
}
