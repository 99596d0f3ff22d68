package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;

/**
 * One part of a multipart body: its field name, its value (text, or a MultipartAttachment for a
 * file) and its own Content-Type, which may be null.
 */
public class MultipartNameValue extends AbstractFormBodyBuilder.NameValue {
    /**
     * Null means the writer emits no Content-Type line for this part.
     */
    private String contentType;

    public MultipartNameValue(String name, Object value, String contentType) {
        super(name, value);
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isAttachment() {
        // False for a null value, because instanceof is false for null.
        return getValue() instanceof MultipartAttachment;
    }
}
