/*
 * HTTP/2 endpoint for the client side of a repeat session. It hands the type, side and writer to
 * Http2EndPoint with no input, and grants every flow-control window request in full.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;
import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint.EndPointType;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;

final class ClientEndPoint extends Http2EndPoint {
    private RepeatHttp2Session session;

    ClientEndPoint(RepeatHttp2Session session, EndPointType type, String side, ConnectionInput input, HttpRequestWriter output) {
        super(type, side, null, output);
    }

    @Override
    public final synchronized int allocateWindow(int windowSize, Http2OutputStream output, boolean flushNow) {
        // Returns the requested size unchanged, so outgoing frames are never held back waiting for
        // window; output and flushNow play no part.
        return windowSize;
    }
}
