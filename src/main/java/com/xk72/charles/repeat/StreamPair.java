/*
 * Holds the request and response stream controllers of one HTTP/2 stream in a repeat session, so
 * that both sides can be looked up by stream id and reset together.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.StreamController;

final class StreamPair {
    private final StreamController request;
    private final StreamController response;

    public StreamPair(final StreamController request, final StreamController response) {
        this.request = request;
        this.response = response;
    }

    public final StreamController getRequest() {
        return request;
    }

    public final StreamController getResponse() {
        return response;
    }

}
