/*
 * Declares lookups of StreamController objects by stream id or id pair, and an active stream
 * count.
 */
package com.xk72.proxy.http2;

public interface StreamProvider {
    StreamController getStream(int streamId);

    StreamController getOutput(int streamId);

    StreamController getInput(int streamId);

    StreamController getStreamPair(int inputStreamId, int outputStreamId);

    int getActiveCount();
}
