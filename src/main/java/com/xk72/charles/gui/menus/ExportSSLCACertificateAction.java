/*
 * Menu action that exports the root certificate and private key as a password-protected PKCS#12
 * file. It shows a modal settings dialog holding a password field; if the dialog returns 2 and the
 * password is not empty, it prepares a save chooser limited to .p12 files and hands the chooser,
 * filter and password to FileChooserUtil.saveFile through a Pkcs12ExportChooser. savePKCS12 does
 * the writing through the SSL manager and reports each failure as an IOException.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import org.bouncycastle.operator.OperatorCreationException;

import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsPanel;
import javax.swing.JPasswordField;
public class ExportSSLCACertificateAction extends AbstractAction {
	public ExportSSLCACertificateAction() {
		super("Export Charles Root Certificate and Private Key…");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MySettingsPanel settingsPanel = new MySettingsPanel(this);
		SettingsDialog settingsDialog = new SettingsDialog(CharlesFrame.getInstance(),
				settingsPanel);
		settingsDialog.setModal(true);
		// The panel stores nothing, so the dialog is told not to save configuration; the password
		// is read straight from the field afterwards.
		settingsDialog.setSaveConfig(false);
		if (settingsDialog.showAndWait() == 2) {
			char[] password = settingsPanel.passwordField.getPassword();
			// An empty password stops the export with an error before any file chooser appears.
			if (password.length == 0) {
				CharlesContext
						.getInstance()
						.error("You cannot export the Root Certificate and key with an empty password.");
				return;
			}
			JFileChooser fileChooser = FileChooserUtil.configuredFileChooser();
			ExtensionFileFilter p12Filter = new ExtensionFileFilter("p12",
					"PKCS#12 key file");
			fileChooser.addChoosableFileFilter(p12Filter);
			fileChooser.setFileFilter(p12Filter);
			// With the accept-all filter off and the .p12 filter selected, only that type is
			// offered, and the default name charles-ssl-proxying.p12 is placed in the chooser's
			// current directory.
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setSelectedFile(new File(fileChooser
					.getCurrentDirectory(), "charles-ssl-proxying.p12"));
			FileChooserUtil.saveFile(fileChooser, new Pkcs12ExportChooser(this,
					p12Filter, password));
		}
	}

	protected void savePKCS12(char[] password, File fileToSave)
			throws IOException {
		try {
			// A false result means the SSL manager found no root certificate to export.
			if (!CharlesContext.getInstance().getSSLManager()
					.exportPKCS12(password, fileToSave)) {
				throw new IOException(
						"Couldn’t find the Charles Root Certificate.");
			}
		} catch (UnrecoverableKeyException e) {
			throw new IOException(
					"Failed to extract the Charles Root Certificate details.");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(
					"Failed to extract the Charles Root Certificate details.");
		} catch (CertificateException e) {
			throw new IOException(
					"Failed to extract the Charles Root Certificate details.");
		} catch (KeyStoreException e) {
			throw new IOException(
					"Failed to extract the Charles Root Certificate details.");
		} catch (OperatorCreationException e) {
			throw new IOException(
					"Failed to extract the Charles Root Certificate details.");
		}
	}

    static final class MySettingsPanel extends SettingsPanel {
        final JPasswordField passwordField;
        final ExportSSLCACertificateAction owner;

        MySettingsPanel(ExportSSLCACertificateAction pExportSSLCACertificateAction) {
            super("Export Certificate and Key");
            this.owner = pExportSSLCACertificateAction;
            add(LayoutFactory.wrappedText("Export the Charles Root Certificate and Private Key for importing into other Charles installations, so you can share the root certificate.\n\nPlease enter a password to protect the exported certificate and key."), "width 500lp!");
            this.passwordField = new JPasswordField();
            add(this.passwordField);
        }

        /**
         * Returning true lets the dialog close; the password stays in the field for
         * actionPerformed to read.
         */
        @Override
        public final boolean save() {
            return true;
        }
    }
}
