/*
 * Adapts a FormUrlEncodedBodyBuilder to RequestBody: fields added through addField collect in the
 * builder, and the content type and bytes come from it each time they are asked for.
 */
package com.xk72.charles.lib;

/**
 * An application/x-www-form-urlencoded body built field by field.
 */
public final class UrlEncodedBody implements RequestBody {
    private final FormUrlEncodedBodyBuilder builder = new FormUrlEncodedBodyBuilder();

    public void setCharset(String charset) {
        builder.setCharset(charset);
    }

    public void addField(String name, String value) {
        builder.add(builder.createNameValue(name, value));
    }

    @Override
    public String getContentType() {
        return builder.getContentType();
    }

    @Override
    public byte[] getBytes() {
        return builder.encodeBody();
    }
}
