package com.app.proxy;

/**
 * Ends a transaction by dropping the client connection without sending a response.
 */
public class ProxyAbortException extends ProxyException {
    private static final long serialVersionUID = 1L;

    /**
     * The message gives the reason; the client receives no response.
     */
    public ProxyAbortException(String message) {
        super(message);
    }
}
