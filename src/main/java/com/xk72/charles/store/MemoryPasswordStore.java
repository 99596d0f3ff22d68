package com.xk72.charles.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps passwords for the life of the process only; the fallback when no keystore file can be used.
 */
public class MemoryPasswordStore implements PasswordStore {

    private final Map<String, char[]> passwords = new HashMap<String, char[]>();

    public synchronized char[] getPassword(String key) {
        char[] password = passwords.get(key);
        // Returns a copy, so a caller clearing the array does not change the stored password.
        return password != null ? password.clone() : null;
    }

    public synchronized void setPassword(String key, char[] password) {
        // Stores a copy, so the caller may clear its array afterwards.
        passwords.put(key, password.clone());
    }

    public synchronized void removePassword(String key) {
        passwords.remove(key);
    }
}
