package com.xk72.proxy.http;

import java.io.IOException;

/**
 * The remote server closed the connection before the exchange could go on, typically a
 * kept-alive connection closed while idle; the request may be sent again on a new connection.
 */
public class RemoteServerClosedConnectionException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * As an IOException, it is also caught by handlers for IOException unless they check for this
     * type first.
     */
    public RemoteServerClosedConnectionException(String message) {
        super(message);
    }
}
