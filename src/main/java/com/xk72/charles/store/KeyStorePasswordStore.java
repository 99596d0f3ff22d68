/*
 * Passwords live in an in-memory KeyStore that the constructor loads once, each turned into a PBE
 * secret key so the keystore can hold it. getPassword, setPassword and removePassword all lock
 * this object. The two that change the keystore then call save, which writes the whole keystore to
 * a temporary file beside the store and moves it into place. A single password, built from the
 * class name, opens both the file and every entry.
 */
package com.xk72.charles.store;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Keeps passwords in a PKCS#12 keystore file, each as a secret key entry whose alias is the
 * password's key. The file is written again after every change.
 */
public class KeyStorePasswordStore implements PasswordStore {

    private static final String KEYSTORE_TYPE = "PKCS12";
    /**
     * A PBE secret key keeps the password characters themselves, so getPassword can turn the
     * stored key back into a PBEKeySpec holding the original password.
     */
    private static final String SECRET_KEY_ALGORITHM = "PBE";

    private final File file;
    private final char[] storePassword;
    private final KeyStore keyStore;

    /**
     * Opens the keystore file, or starts an empty one if the file does not exist yet.
     */
    public KeyStorePasswordStore(File file) throws CharlesPasswordStoreException {
        this.file = file;
        // The same value protects the file and every entry, so changing it leaves existing store
        // files unreadable.
        this.storePassword = KeyStorePasswordStore.class.getName().toCharArray();
        try {
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, storePassword);
                }
            } else {
                // A missing file gives an empty keystore, and nothing is written to disk until the
                // first change.
                keyStore.load(null, storePassword);
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new CharlesPasswordStoreException("Failed to open password store " + file, e);
        }
    }

    public synchronized char[] getPassword(String key) throws CharlesPasswordStoreException {
        try {
            // getEntry returns null for an alias that is not present, which callers see as no
            // stored password.
            KeyStore.Entry entry = keyStore.getEntry(key, new KeyStore.PasswordProtection(storePassword));
            if (entry == null) {
                return null;
            }
            SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);
            // This expects the secret key entry that setPassword writes, and the PBE factory turns
            // its key back into a PBEKeySpec.
            PBEKeySpec spec = (PBEKeySpec) factory.getKeySpec(((KeyStore.SecretKeyEntry) entry).getSecretKey(), PBEKeySpec.class);
            return spec.getPassword();
        } catch (GeneralSecurityException e) {
            throw new CharlesPasswordStoreException("Failed to read password from store", e);
        }
    }

    public synchronized void setPassword(String key, char[] password) throws CharlesPasswordStoreException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);
            // setEntry replaces any entry already under the key, so a second setPassword
            // overwrites the first.
            keyStore.setEntry(key, new KeyStore.SecretKeyEntry(factory.generateSecret(new PBEKeySpec(password))),
                    new KeyStore.PasswordProtection(storePassword));
        } catch (GeneralSecurityException e) {
            throw new CharlesPasswordStoreException("Failed to store password", e);
        }
        // save runs outside the try, so if it fails the new entry is still in memory while the
        // file keeps the old contents.
        save();
    }

    public synchronized void removePassword(String key) throws CharlesPasswordStoreException {
        try {
            // Removing an absent key returns early and leaves the file untouched.
            if (!keyStore.containsAlias(key)) {
                return;
            }
            keyStore.deleteEntry(key);
        } catch (GeneralSecurityException e) {
            throw new CharlesPasswordStoreException("Failed to remove password from store", e);
        }
        save();
    }

    /**
     * Writes to a temporary file first and then replaces the store, so a failed write leaves the
     * previous file intact.
     */
    private void save() throws CharlesPasswordStoreException {
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            File tmp = File.createTempFile(file.getName(), ".tmp", dir);
            try {
                try (java.io.OutputStream out = Files.newOutputStream(tmp.toPath())) {
                    keyStore.store(out, storePassword);
                }
                // The store is replaced only after the full keystore has been written to the
                // temporary file.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary path is gone and this does nothing; after
                // a failure it removes the leftover file.
                tmp.delete();
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new CharlesPasswordStoreException("Failed to save password store " + file, e);
        }
    }
}
