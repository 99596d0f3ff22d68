package com.xk72.throttle;

import java.io.IOException;

/**
 * A throttled transfer was dropped on purpose (simulated packet loss), so the connection ends
 * without a response.
 */
public class ProxyAbortIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public ProxyAbortIOException() {
        // Being an IOException, it travels through the streams' existing I/O error handling.
        super("Connection aborted by throttling");
    }
}
