package com.xk72.proxy.http2;

import java.io.IOException;

/**
 * Routes frames and signals to one direction of a proxied stream: the input of one side and the
 * output of the other.
 */
public class StreamController {
    final Http2InputStream stream;
    final Http2OutputStream output;

    public void writeHeaders(Http2Fields fields, boolean endOfStream) {
        stream.writeHeaders(fields, endOfStream);
    }

    public void resetInput(int errorCode) {
        // Only the input is reset; the output is left as it is.
        stream.resetStream(errorCode);
    }

    public void resetStream(int errorCode) {
        // The output is aborted before the input is reset.
        output.finish();
        stream.resetStream(errorCode);
    }

    public void writeFrame(Frame frame) throws IOException {
        stream.onFrame(frame);
    }

    public void windowUpdate(int increment) {
        // Passes the window increment on to both streams.
        output.releaseWindow(increment);
        stream.windowUpdate(increment);
    }

    public long getWindowSize() {
        return output.getWindow();
    }

    public StreamController(Http2InputStream stream, Http2OutputStream output) {
        this.stream = stream;
        this.output = output;
    }
}
