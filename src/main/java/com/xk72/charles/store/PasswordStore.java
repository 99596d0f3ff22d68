package com.xk72.charles.store;

/**
 * Remembers passwords, e.g. those of certificate key files, under a key chosen by the caller.
 */
public interface PasswordStore {

    /**
     * Returns the stored password, or null if none is stored under the key.
     */
    char[] getPassword(String key) throws CharlesPasswordStoreException;

    /**
     * Stores the password under the key, replacing any earlier one.
     */
    void setPassword(String key, char[] password) throws CharlesPasswordStoreException;

    /**
     * Removing a key that has no password is not an error.
     */
    void removePassword(String key) throws CharlesPasswordStoreException;
}
