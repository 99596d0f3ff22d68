/*
 * Saves the root certificate with the binary filter chosen and checks that the file parses back to
 * the same certificate the SSL manager holds. A context is initialised against a temporary folder
 * first, then the saved file is read with the platform X.509 factory and compared.
 */
package com.xk72.charles.gui.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.lib.ExtensionFileFilter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Save Root Certificate writes the root certificate in the format picked in the save dialog.
 */
class SaveSSLCACertificateActionTest {

	@Test
	void binaryCertificateFormatWritesTheDerCertificate(@TempDir File dir) throws Exception {
		// Both properties are set before init, so the context starts with its data and settings
		// under the temporary folder.
		System.setProperty("charles.data", new File(dir, "data").getPath());
		System.setProperty("charles.config", new File(dir, "test.config").getPath());
		final CharlesContext context = new CharlesContext() {
		};
		context.init();
		final ExtensionFileFilter pem = new ExtensionFileFilter("pem", "Base 64 encoded certificate");
		final ExtensionFileFilter cer = new ExtensionFileFilter("cer", "Binary certificate");
		final File file = new File(dir, "saved.cer");

		// The cer filter is passed as the one picked in the dialog, with the pem filter offered
		// beside it.
		new SSLCertificateFileSource(new SaveSSLCACertificateAction(), pem, cer).saveToFile(file, cer);

		try (InputStream in = new FileInputStream(file)) {
			assertEquals(context.getSSLManager().getRootCertificate(), CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
	}
}
