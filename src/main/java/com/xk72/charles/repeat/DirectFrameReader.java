/*
 * Frame source that reads each HTTP/2 frame straight from the given endpoint's frame input,
 * passing the caller's payload buffer to Frame.read.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.Frame;
import com.xk72.proxy.http2.FrameSource;
import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;

import java.io.IOException;

final class DirectFrameReader implements FrameSource {
    private RepeatHttp2Session session;

    DirectFrameReader(RepeatHttp2Session session) {
    }

    @Override
    public final Frame readFrame(Http2EndPoint endPoint, byte[] payload) throws IOException {
        return Frame.read(endPoint.getFrameInput(), (byte[])payload);
    }
}
