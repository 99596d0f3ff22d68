package com.app.proxy;

/**
 * Ends a transaction by answering the client with an error response (403).
 */
public class ProxyDenyException extends ProxyException {
    private static final long serialVersionUID = 1L;

    public ProxyDenyException(String message) {
        // The message gives the reason shown with the 403 response.
        super(message);
    }
}
