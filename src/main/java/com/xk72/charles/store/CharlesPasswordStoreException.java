/*
 * Checked exception that password store operations throw, carrying a message and, when there is
 * one, the underlying cause.
 */
package com.xk72.charles.store;

public class CharlesPasswordStoreException extends Exception {

    public CharlesPasswordStoreException(String message) {
        super(message);
    }

    public CharlesPasswordStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
