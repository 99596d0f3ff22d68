package com.xk72.charles.repeat;

import com.xk72.proxy.http2.StreamController;
import com.xk72.proxy.http2.StreamProvider;

/**
 * Looks up the streams of a RepeatHttp2Session by id.
 */
final class FrameListener implements StreamProvider {
    private RepeatHttp2Session session;

    FrameListener(RepeatHttp2Session session) {
        this.session = session;
    }

    @Override
    public final int getActiveCount() {
        return this.session.lastStreamId;
    }

    @Override
    public final StreamController getStream(int streamId) {
        // Both getStream and getInput hand back the response side, which takes the server's
        // frames; getOutput is the request side, whose output the server's window updates release.
        return this.session.getStream(streamId).getResponse();
    }

    @Override
    public final StreamController getOutput(int streamId) {
        return this.session.getStream(streamId).getRequest();
    }

    @Override
    public final StreamController getInput(int streamId) {
        return this.session.getStream(streamId).getResponse();
    }

    @Override
    public final StreamController getStreamPair(int streamId, int activeRoute) {
        // Pairing streams by route is not supported for a repeat session.
        throw new UnsupportedOperationException();
    }
}
