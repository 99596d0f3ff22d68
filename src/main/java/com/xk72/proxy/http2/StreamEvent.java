/*
 * Holds Http2Fields together with a boolean that isEndOfStream returns unchanged, so the
 * constructor's second argument marks the end of the stream.
 */
package com.xk72.proxy.http2;

public final class StreamEvent {

    private final Http2Fields fields;
    private final boolean flag;
    
    public StreamEvent(Http2Fields fields, boolean flag) {
        this.fields = fields;
        this.flag = flag;
    }
    
    public final Http2Fields getFields() {
        return fields;
    }
    
    public final boolean isEndOfStream() {
        return flag;
    }
    
}
