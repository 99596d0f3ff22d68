/*
 * Encodes the fields collected by the inherited builder as multipart/form-data through
 * MultipartWriter. The boundary is made when the builder is created and appears in both
 * getContentType and encodeBody, so setBoundary must run before either.
 */
package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;

import java.io.UnsupportedEncodingException;

/**
 * Builds a multipart/form-data body. Plain fields added to it become text parts with no
 * Content-Type.
 */
public final class MultipartBodyBuilder extends AbstractFormBodyBuilder<AbstractFormBodyBuilder.NameValue> {
    private String boundary = MultipartBody.newBoundary();

    public void setBoundary(String boundary) {
        // A null boundary is ignored and the current one is kept.
        if (boundary != null) {
            this.boundary = boundary;
        }
    }

    @Override
    public byte[] encodeBody() {
        try {
            return new MultipartWriter(boundary, charset, parameters).toBytes();
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces as IllegalStateException, since encodeBody declares
            // no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public AbstractFormBodyBuilder.NameValue createNameValue(String name, Object value) {
        return new MultipartNameValue(name, value, null);
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }
}
