/*
 * HTTP/2 output stream for a repeated request that orders header writes across the streams of one
 * RepeatHttp2Session. Before writing fields it waits until the previous stream has written its
 * headers, and afterwards it marks its own stream as done, so headers go out in stream id order.
 */
package com.xk72.charles.repeat;

import com.app.proxy.Fields;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.StreamIdSet;
import com.xk72.proxy.io.IndexedFields;

final class RepeatOutputStream extends Http2OutputStream {

    private RepeatHttp2Session owner;
    private int previousStreamId;
    private int streamId;

    RepeatOutputStream(final RepeatHttp2Session owner, final StreamIdSet settings, final int streamId,
                        final Http2InputStream http2InputStream, final Http2ProxyHandler.Http2EndPoint endPoint, final int previousStreamId,
                        final int streamId1) {
        super(settings, streamId, http2InputStream, endPoint);
        this.owner = owner;
        this.previousStreamId = previousStreamId;
        this.streamId = streamId1;
    }

    /**
     * With previousStreamId 1 and streamId 3, this waits for stream 1, writes, then releases
     * stream 5. The acknowledgement sits in finally, so a failed write still releases the next
     * stream instead of leaving it waiting forever.
     */
    @Override
    public final IndexedFields writeFields(final Fields fields, final boolean endStream) throws java.io.IOException {
        owner.waitForAcknowledgement(previousStreamId);
        try {
            return super.writeFields(fields, endStream);
        } finally {
            owner.acknowledgeStream(streamId);
        }
    }

}
