package com.xk72.charles.lib;

/**
 * Text sent as is, encoded in the charset its Content-Type names (Latin-1 when it names none).
 */
public final class RawBody implements RequestBody {
    private final String contentType;
    private final String text;

    public RawBody(String contentType, String text) {
        this.contentType = contentType;
        this.text = text;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public byte[] getBytes() {
        // The charset is looked up and the text encoded again on every call; nothing is cached
        // between calls.
        return BodyDecoder.encodeWithCharset(BodyDecoder.extractCharset(contentType), text);
    }
}
