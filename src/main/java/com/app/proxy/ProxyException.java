package com.app.proxy;

/**
 * A failure in handling a proxied transaction that is not a plain I/O error.
 */
public class ProxyException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProxyException(String message) {
        super(message);
    }

    /**
     * Wraps another failure as its cause.
     */
    public ProxyException(Throwable cause) {
        super(cause);
    }
}
