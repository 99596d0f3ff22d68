package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.CharlesHome;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.crypto.CertificateEntry;
import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Owns the root certificate that signs the certificates presented to clients during SSL proxying.
 * The root is the one chosen in the proxy settings, or else one created on first use and kept in the
 * settings folder; it is created again only when it has expired. The root certificate is also kept
 * there in the forms users install it from (DER, PEM and PKCS#12 without its key).
 */
public final class SSLManager {

	private static final Logger LOG = Logger.getLogger("com.xk72.charles.ssl.SSLManager");

	private static final String ROOT_ALIAS = "root";
	private static final String ROOT_KEY_STORE = "root-key.p12";

	private final PKCS12CertificateLoader certificateLoader;
	private final File directory;
	private final ProxyConfiguration configuration;
	private CertificateEntry root;

	public SSLManager(final PKCS12CertificateLoader certificateLoader) {
		// Only this constructor listens for a new root in the settings and installs the client
		// certificate provider.
		this(certificateLoader, new File(CharlesHome.getSettingsDirectory(), "ca"), CharlesContext.getInstance().getConfiguration().getProxyConfiguration());
		configuration.addPropertyChangeListener("SSLRootCertificate", new SslConfigListener(this));
		SSLContextFactory.setDynamicProvider(new ClientCertificateProvider());
	}

	SSLManager(final PKCS12CertificateLoader certificateLoader, final File directory, final ProxyConfiguration configuration) {
		this.certificateLoader = certificateLoader;
		this.directory = directory;
		this.configuration = configuration;
		// The cache directory is set before the root is loaded.
		SSLContextFactory.setCacheDirectory(new File(directory, "generated"));
		// Failures are logged there, so construction still succeeds without a root.
		reloadRootCertificate();
	}

	public PKCS12CertificateLoader getCertificateLoader() {
		return certificateLoader;
	}

	/**
	 * The loader that reads a root certificate chosen in the settings.
	 */
	public PKCS12CertificateLoader getRootStore() {
		// The same loader that getCertificateLoader returns.
		return certificateLoader;
	}

	/**
	 * Reads the root certificate again, after the one chosen in the settings has changed.
	 */
	public synchronized void reloadRootCertificate() {
		// Clearing root makes getRoot read the certificate again.
		root = null;
		try {
			getRoot();
		} catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | OperatorCreationException e) {
			LOG.log(Level.SEVERE, "Failed to load the SSL root certificate: " + e, e);
		}
	}

	/**
	 * The root certificate, or null if it could not be loaded or created.
	 */
	public X509Certificate getRootCertificate() {
		try {
			return (X509Certificate) getRoot().getCertificate();
		} catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | OperatorCreationException e) {
			LOG.log(Level.SEVERE, "Failed to load the SSL root certificate: " + e, e);
			return null;
		}
	}

	/**
	 * The root certificate, DER encoded.
	 */
	public File getCertificateFile() {
		return new File(directory, "root.cer");
	}

	public File getPemCertificateFile() {
		return new File(directory, "root.pem");
	}

	/**
	 * The root certificate alone in a PKCS#12 file with an empty password.
	 */
	public File getP12CertificateFile() {
		return new File(directory, "root.p12");
	}

	/**
	 * Writes the root certificate with its private key to a PKCS#12 file protected by the password.
	 * Returns false if there is no root certificate.
	 */
	public boolean exportPKCS12(final char[] password, final File file) throws IOException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, OperatorCreationException {
		final CertificateEntry entry = getRoot();
		if (entry == null) {
			return false;
		}
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loading from null creates an empty key store.
		keyStore.load(null, password);
		// The chain holds only the root certificate; the key and the file share one password.
		keyStore.setKeyEntry(ROOT_ALIAS, entry.getPrivateKey(), password, new Certificate[] { entry.getCertificate() });
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, password);
		}
		return true;
	}

	private synchronized CertificateEntry getRoot() throws IOException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, OperatorCreationException {
		if (root == null) {
			CertificateEntry entry = null;
			// A root chosen in the settings takes precedence; the generated root is used when none
			// is chosen or it cannot be loaded.
			final CertificateConfiguration chosen = configuration.getSSLRootCertificate();
			if (chosen != null) {
				// This may ask the user for the file's password.
				entry = certificateLoader.addCertificate(chosen, "SSL Root Certificate for SSL Proxying");
				if (entry == null) {
					LOG.warning("Could not load the SSL root certificate " + chosen.getName() + "; using the generated root certificate");
				}
			}
			if (entry == null) {
				entry = loadGeneratedRoot();
			}
			// The files are written and the CA is installed before root is set, so if either
			// throws, root stays null and the next call tries again.
			writeCertificateFiles((X509Certificate) entry.getCertificate());
			SSLContextFactory.setCaCertificate((X509Certificate) entry.getCertificate(), (PrivateKey) entry.getPrivateKey());
			root = entry;
		}
		return root;
	}

	/**
	 * Loads the generated root from the settings folder, creating and saving it the first time and
	 * whenever it has expired.
	 */
	private CertificateEntry loadGeneratedRoot() throws IOException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, OperatorCreationException {
		// The file password is the class name, so renaming the class makes an existing
		// root-key.p12 unreadable and load throws.
		final char[] password = SSLManager.class.getName().toCharArray();
		final File file = new File(directory, ROOT_KEY_STORE);
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				keyStore.load(in, password);
			}
			final X509Certificate certificate = (X509Certificate) keyStore.getCertificate(ROOT_ALIAS);
			// The root is reused while its end date is after now; a missing root entry also leads
			// to a new root.
			if (certificate != null && certificate.getNotAfter().after(new Date())) {
				return new CertificateEntry(certificate, keyStore.getKey(ROOT_ALIAS, password), keyStore.getCertificateChain(ROOT_ALIAS));
			}
			// The same message is logged when the file has no root entry.
			LOG.info("The generated SSL root certificate has expired; creating a new one");
		}
		// A new root overwrites the old file, so certificates already installed by users no longer
		// match.
		final CertificateEntry entry = SSLContextFactory.createCaCertificate();
		// Loading from null empties the key store, dropping the expired entry.
		keyStore.load(null, password);
		keyStore.setKeyEntry(ROOT_ALIAS, entry.getPrivateKey(), password, entry.getCertificateChain());
		// mkdirs's result is not checked; a failure shows up as an exception from
		// FileOutputStream.
		directory.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, password);
		}
		return entry;
	}

	/**
	 * All three files are written again each time the root is loaded, so they always match the
	 * current root.
	 */
	private void writeCertificateFiles(final X509Certificate certificate) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		directory.mkdirs();
		try (OutputStream out = new FileOutputStream(getCertificateFile())) {
			out.write(certificate.getEncoded());
		}
		try (JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(getPemCertificateFile()), StandardCharsets.US_ASCII))) {
			writer.writeObject(certificate);
		}
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Empty password, as documented for getP12CertificateFile; no key entry is written.
		keyStore.load(null, new char[0]);
		keyStore.setCertificateEntry(ROOT_ALIAS, certificate);
		try (OutputStream out = new FileOutputStream(getP12CertificateFile())) {
			keyStore.store(out, new char[0]);
		}
	}
}
