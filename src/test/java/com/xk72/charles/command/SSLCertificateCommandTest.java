/*
 * Builds a program context over temporary data and settings paths, then runs SSLCertificateCommand
 * through run() to export the root certificate as PEM, as DER, and as a PKCS12 file holding its
 * key. read() parses each exported certificate back, and the result is compared with the context's
 * root certificate. The PKCS12 key is shown to belong to the root by signing bytes with it and
 * verifying the signature with the root's public key.
 */
package com.xk72.charles.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.CharlesContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLCertificateCommandTest {

	private static final byte[] DATA = { 1, 2, 3 };

	@TempDir
	File dir;

	@Test
	void exportsTheRootCertificateInTheFormatAsked() throws Exception {
		// Set before the context is initialised, so its data and settings go under the temporary
		// directory.
		System.setProperty("charles.data", new File(dir, "data").getPath());
		System.setProperty("charles.config", new File(dir, "test.config").getPath());
		final CharlesContext context = new CharlesContext() {
		};
		context.init();
		final X509Certificate root = context.getSSLManager().getRootCertificate();

		final File pem = new File(dir, "root.pem");
		// Exit code 0 means success. The written file must parse back to the root certificate, for
		// PEM and DER alike, since the X.509 CertificateFactory reads both encodings.
		assertEquals(0, run(context, "export", "pem", pem.getPath()));
		assertEquals(root, read(pem));
		final File der = new File(dir, "root.cer");
		assertEquals(0, run(context, "export", "der", der.getPath()));
		assertEquals(root, read(der));

		final File p12 = new File(dir, "root-and-key.p12");
		// Without a fifth argument, the password, the p12-key export returns 1; with the password
		// it returns 0 and writes the same path.
		assertEquals(1, run(context, "export", "p12-key", p12.getPath()), "the key is only exported with a password");
		assertEquals(0, run(context, "export", "p12-key", p12.getPath(), "secret"));
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			keyStore.load(in, "secret".toCharArray());
		}
		// Takes the first alias, expecting the store to hold the root entry under it.
		final String alias = keyStore.aliases().nextElement();
		assertEquals(root, keyStore.getCertificate(alias));
		// Signing DATA with the stored private key and verifying with the root certificate's
		// public key succeeds only if the two form a key pair.
		final Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign((PrivateKey) keyStore.getKey(alias, "secret".toCharArray()));
		signer.update(DATA);
		final Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(root.getPublicKey());
		verifier.update(DATA);
		assertTrue(verifier.verify(signer.sign()), "the exported key is the root's");
	}

	/**
	 * Each call builds a fresh command from the argument array, gives it the initialised context
	 * and returns the status from execute().
	 */
	private static int run(final CharlesContext context, final String... args) {
		final SSLCertificateCommand command = new SSLCertificateCommand(args);
		command.setContext(context);
		return command.execute();
	}

	/**
	 * generateCertificate reads one certificate from the stream; the cast holds for X.509 input.
	 */
	private static X509Certificate read(final File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
