package com.xk72.proxy.http;

/**
 * HTTP helpers shared by the proxy and the tools.
 */
public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * A URL scheme the proxy does not know (only http, https, ws and wss have default ports).
     */
    public static class UnsupportedProtocolException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * The message holds the scheme as given: "Unsupported protocol: ftp".
         */
        public UnsupportedProtocolException(String protocol) {
            super("Unsupported protocol: " + protocol);
        }
    }
}
