package com.xk72.proxy.http2;

/**
 * Gives a frame handler access to the streams of an {@link Http2ProxyHandler}.
 */
final class HandlerStreamProvider implements StreamProvider {

    private Http2ProxyHandler handler;

    HandlerStreamProvider(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final int getActiveCount() {
        return handler.streamRegistry.size();
    }

    @Override
    public final StreamController getStream(int streamId) {
        // getStream and getInput both return the server controller, while getOutput returns the
        // client controller.
        return handler.streamRegistry.getServerController(streamId);
    }

    @Override
    public final StreamController getOutput(int streamId) {
        return handler.streamRegistry.getClientController(streamId);
    }

    @Override
    public final StreamController getInput(int streamId) {
        return handler.streamRegistry.getServerController(streamId);
    }

    @Override
    public final StreamController getStreamPair(int streamId, int promisedStreamId) {
        // register a stream for the promised id and return its output side
        StreamSession session = handler.newPushStream(streamId, promisedStreamId);
        // The new session is registered before its client controller is looked up by the promised
        // id.
        handler.streamRegistry.addStream(session);
        return handler.streamRegistry.getClientController(promisedStreamId);
    }
}
