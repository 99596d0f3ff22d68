/*
 * Frame handler for a repeat HTTP/2 session. It runs FrameHandler's read loop and then closes the
 * session, whether the loop ends normally or throws. Close failures are ignored so they never hide
 * the loop's own exception.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.FrameHandler;
import com.xk72.proxy.http2.FrameSource;
import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;
import com.xk72.proxy.http2.StreamProvider;

import java.io.IOException;

final class Http2FrameReader extends FrameHandler {
    private RepeatHttp2Session session;

    Http2FrameReader(RepeatHttp2Session session, boolean client, Http2EndPoint endPoint, Http2EndPoint upstreamEndPoint, StreamProvider frameListener, FrameSource source) {
        super(false, endPoint, upstreamEndPoint, frameListener, source);
        this.session = session;
    }

    @Override
    public final void run() {
        try {
            super.run();
        } catch (Throwable throwable) {
            try {
                this.session.close();
            } catch (IOException iOException) {
            }
            // Precise rethrow: the compiler accepts rethrowing a Throwable here because only
            // unchecked exceptions can reach this catch.
            throw throwable;
        }
        try {
            this.session.close();
        } catch (IOException ignored) {
        }
    }
}
