package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.store.PasswordStore;
import com.xk72.crypto.CertificateEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads certificates with their private keys from PKCS#12 files kept in the file store. The password
 * of a file is looked for in this session's passwords, then in the password store, then the empty
 * password is tried; after that the user is asked, as often as the password given is wrong.
 */
public class PKCS12CertificateLoader {

	/**
	 * Logger named by this class's full name.
	 */
	private static final Logger LOG = Logger.getLogger("com.xk72.charles.ssl.PKCS12CertificateLoader");

	/**
	 * Passwords given during this session, by key store file.
	 */
	private final Map<File, char[]> sessionPasswords = new HashMap<File, char[]>();

	/**
	 * Loads every key entry of the certificate's file. Returns null when the file cannot be read or
	 * no password was given that opens it.
	 */
	public Collection<CertificateEntry> load(final CertificateConfiguration certificate, final String reason) {
		// Without a certificate or a stored file alias there is nothing to open, so the user is
		// never asked.
		if (certificate == null || certificate.getFileAlias() == null) {
			return null;
		}
		final File file = CharlesContext.getInstance().getFileStore().getFile(certificate.getFileAlias());
		// Never null: a session password, a stored password, or a new empty array.
		char[] password = knownPassword(file);
		boolean incorrect = false;
		while (true) {
			try {
				// A wrong password is taken to show up either as UnrecoverableKeyException from
				// reading a key or as an IOException caused by one from KeyStore.load; both lead
				// to asking the user.
				return load(file, password);
			} catch (UnrecoverableKeyException e) {
				// The password that failed is dropped from the session and from the store, so
				// later loads do not try it again.
				forgetPassword(file);
			} catch (IOException e) {
				// Any other IOException (missing file, bad format) ends the load without asking
				// for a password.
				if (!(e.getCause() instanceof UnrecoverableKeyException)) {
					LOG.log(Level.WARNING, "Failed to read certificate " + certificate.getName() + ": " + e, e);
					return null;
				}
				forgetPassword(file);
			} catch (GeneralSecurityException e) {
				LOG.log(Level.WARNING, "Failed to read certificate " + certificate.getName() + ": " + e, e);
				return null;
			}
			// The first prompt is not flagged as incorrect; every later prompt is, because it
			// follows a password the user typed.
			password = askPassword(certificate.getName(), file, reason, incorrect);
			// Null means the user gave no password, and this base class always returns null, so it
			// loads only with a known or empty password.
			if (password == null) {
				return null;
			}
			incorrect = true;
		}
	}

	/**
	 * Loads the certificate, asking for its password if needed, and returns its first entry that
	 * has a private key for an X.509 certificate; null if it has none or could not be opened.
	 */
	public CertificateEntry addCertificate(final CertificateConfiguration certificate, final String reason) {
		final Collection<CertificateEntry> entries = load(certificate, reason);
		if (entries != null) {
			for (final CertificateEntry entry : entries) {
				// Entries whose key is not a private key, or whose certificate is not X.509, are
				// skipped.
				if (entry.getPrivateKey() instanceof PrivateKey && entry.getCertificate() instanceof X509Certificate) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * Only key entries are returned, in alias order; trusted certificate entries are left out. An
	 * empty list means the file opened but held no keys.
	 */
	private static Collection<CertificateEntry> load(final File file, final char[] password) throws IOException, GeneralSecurityException {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password);
		}
		final List<CertificateEntry> entries = new ArrayList<CertificateEntry>();
		for (final Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
			final String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				// Each key is read with the same password as the file.
				final Key key = keyStore.getKey(alias, password);
				entries.add(new CertificateEntry(keyStore.getCertificate(alias), key, keyStore.getCertificateChain(alias)));
			}
		}
		return entries;
	}

	/**
	 * Asks the user for the password of a key store. There is nobody to ask here, so this returns
	 * null; a user interface overrides it.
	 *
	 * @param host the name of the certificate
	 * @param keyStore the key store file
	 * @param message why the certificate is needed
	 * @param incorrect whether a password given before was wrong
	 */
	protected char[] askPassword(final String host, final File keyStore, final String message, final boolean incorrect) {
		return null;
	}

	/**
	 * Keeps a password for the rest of the session, and in the password store too if permanently.
	 */
	protected final void rememberPassword(final File keyStore, final char[] password, final boolean permanently) {
		// The map is only touched while holding its own lock.
		synchronized (sessionPasswords) {
			sessionPasswords.put(keyStore, password);
		}
		if (permanently) {
			try {
				// A store failure is only logged; the session copy still holds the password.
				CharlesContext.getInstance().getPasswordStore().setPassword(passwordKey(keyStore), password);
			} catch (CharlesPasswordStoreException e) {
				LOG.log(Level.WARNING, "Failed to store certificate password: " + e, e);
			}
		}
	}

	/**
	 * Looks in the session, then the password store, then falls back to the empty password.
	 */
	private char[] knownPassword(final File keyStore) {
		synchronized (sessionPasswords) {
			final char[] password = sessionPasswords.get(keyStore);
			if (password != null) {
				return password;
			}
		}
		final PasswordStore store = CharlesContext.getInstance().getPasswordStore();
		try {
			final char[] password = store.getPassword(passwordKey(keyStore));
			if (password != null) {
				return password;
			}
		} catch (CharlesPasswordStoreException e) {
			LOG.log(Level.WARNING, "Failed to read certificate password: " + e, e);
		}
		// A new empty array, so the first attempt uses the empty password.
		return new char[0];
	}

	private void forgetPassword(final File keyStore) {
		synchronized (sessionPasswords) {
			sessionPasswords.remove(keyStore);
		}
		try {
			CharlesContext.getInstance().getPasswordStore().removePassword(passwordKey(keyStore));
		} catch (CharlesPasswordStoreException e) {
			LOG.log(Level.WARNING, "Failed to remove certificate password: " + e, e);
		}
	}

	/**
	 * Only the file name is used, not its path; a file named "x" is stored under "pkcs12.x".
	 */
	private static String passwordKey(final File keyStore) {
		return "pkcs12." + keyStore.getName();
	}
}
