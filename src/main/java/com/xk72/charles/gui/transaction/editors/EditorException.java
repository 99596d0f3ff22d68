package com.xk72.charles.gui.transaction.editors;

/**
 * An edited value that cannot be stored; the message says why.
 */
public class EditorException extends Exception {
    public EditorException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, for stack traces and callers.
     */
    public EditorException(String message, Throwable cause) {
        super(message, cause);
    }
}
