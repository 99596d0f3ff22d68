/*
 * Gathers header block fragments from a HEADERS or PUSH_PROMISE frame and its CONTINUATION frames
 * into one buffer, stripping padding, priority and promised-stream-id fields. On END_HEADERS it
 * decodes the whole block with the HPACK decoder into Http2Fields. The opening frame's type,
 * END_STREAM flag and promised stream id are kept, so callers can query them after addFrame
 * returns fields. Buffer and raw size are cleared after each decode, even on failure, while the
 * HPACK dynamic table carries over to later blocks.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.Decoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Decodes HTTP/2.0 header blocks carried by HEADERS, PUSH_PROMISE and
 * CONTINUATION frames.
 */
public final class HeaderDecoder {
    
    private final ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
    /**
     * No limit on decoded header size, and a 4096-byte initial dynamic table.
     */
    private final Decoder decoder = new Decoder(Integer.MAX_VALUE, 4096);
    private final HeaderCollector fieldsHolder = new HeaderCollector();
    
    private Frame.Type frameType = null;
    private boolean endHeaders = false;
    private int promisedStreamId = -1;
    
    /**
     * Payload bytes of all frames in the current block, padding and priority fields included.
     */
    private long rawSize = 0;
    
    public final void setMaxTableSize(int maxTableSize) {
        this.decoder.setMaxHeaderTableSize(maxTableSize);
    }

    public final Http2Fields addFrame(Frame frame) throws IOException {
        boolean hasEnd = frame.hasFlag((byte) 4); // END_HEADERS
        byte[] b = frame.getBytes();
        int offset = 9;
        int length = b.length - 9;
        this.rawSize += length;
        
	    switch (frame.getType()) {
            case HEADERS:
                this.frameType = frame.getType();
                // Holds the END_STREAM flag of the opening HEADERS frame; a PUSH_PROMISE sets it
                // to false.
                this.endHeaders = frame.hasFlag((byte) 1); // END_STREAM
                if (frame.hasFlag((byte) 8)) { // PADDED
                    int pad = b[9] & 0xff;
                    // E.g. a 20-byte payload with pad length 3 leaves 16 block bytes after the pad
                    // length byte and the padding are removed.
                    length -= pad + 1;
                    offset += 1;
                }
                this.promisedStreamId = -1;
                if (frame.hasFlag((byte) 32)) { // PRIORITY
                    offset += 5;
                    length -= 5;
                }
                break;
            case PUSH_PROMISE:
                this.frameType = frame.getType();
                this.endHeaders = false;
                if (frame.hasFlag((byte) 8)) { // PADDED
                    int pad = b[9] & 0xff;
                    length -= pad + 1;
                    offset += 1;
                }
                // Read after the pad length byte when PADDED; its 4 bytes are then skipped.
                this.promisedStreamId = Frame.readStreamId(b, offset);
                length -= 4;
                offset += 4;
                break;
            case CONTINUATION:
                // Keeps the opening frame's state and adds its whole payload.
                break;
            default:
                throw new IllegalArgumentException("Invalid frame type: " + frame.getType());
        }
        
        // append the remaining data
        this.appendBlock(b, offset, length);
        
        if (hasEnd) {
            return this.decodeHeaders();
        } else {
            return null;
        }
    }
        
    private void appendBlock(byte[] b, int offset, int length) {
        this.headerBuffer.write(b, offset, length);
    }
    
    private Http2Fields decodeHeaders() throws IOException {
        try {
            ByteArrayInputStream headerBlock = new ByteArrayInputStream(this.headerBuffer.toByteArray());
            this.decoder.decode(headerBlock, this.fieldsHolder);
            this.decoder.endHeaderBlock();

            Http2Fields fields = this.fieldsHolder.build();
            fields.setPushPromise(this.isPushPromise());
            fields.setRawSize(this.rawSize);
            return fields;
        } finally {
            this.headerBuffer.reset();
            this.rawSize = 0;
        }
    }

    public final boolean isEndHeaders() {
        return this.endHeaders;
    }
    
    public final int getPromisedStreamId() {
        return this.promisedStreamId;
    }
    
    public final boolean isPushPromise() {
        return this.frameType == Frame.Type.PUSH_PROMISE;
    }
    
}
