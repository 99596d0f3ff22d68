package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.JPasswordField;

/**
 * Collects the export password; the owning action reads passwordField after the dialog closes.
 */
final class ExportSSLCACertificateAction$MySettingsPanel extends SettingsPanel {
    final JPasswordField passwordField;
    final ExportSSLCACertificateAction owner;

    ExportSSLCACertificateAction$MySettingsPanel(ExportSSLCACertificateAction pExportSSLCACertificateAction) {
        super("Export Certificate and Key");
        this.owner = pExportSSLCACertificateAction;
        // The constraint string fixes the width of the wrapped explanation text.
        add(LayoutFactory.wrappedText("Export the Charles Root Certificate and Private Key for importing into other Charles installations, so you can share the root certificate.\n\nPlease enter a password to protect the exported certificate and key."), "width 500lp!");
        this.passwordField = new JPasswordField();
        add(this.passwordField);
    }

    @Override
    public final boolean save() {
        // Nothing is stored here, so saving always succeeds; the password is read directly from
        // the field.
        return true;
    }
}
