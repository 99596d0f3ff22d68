/*
 * Serializes a list of name/value parts into multipart/form-data bytes. Each part gets a delimiter
 * line, a Content-Disposition header, an optional Content-Type header, a blank line, its content
 * and a CRLF, and a closing delimiter ends the body. The list is read only when toBytes runs, so
 * parts added after construction are written too.
 */
package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Writes the parts of a multipart/form-data body between boundary lines. Text values are encoded
 * in the body's charset, header lines in Latin-1.
 */
public final class MultipartWriter {
    private final String boundary;
    private final String charset;
    private final List<? extends AbstractFormBodyBuilder.NameValue> parts;

    public MultipartWriter(MultipartBody body) {
        this(body.getBoundary(), body.getCharset(), body.getParts());
    }

    MultipartWriter(String boundary, String charset, List<? extends AbstractFormBodyBuilder.NameValue> parts) {
        this.boundary = boundary;
        this.charset = charset;
        this.parts = parts;
    }

    public String contentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public byte[] toBytes() throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (AbstractFormBodyBuilder.NameValue part : parts) {
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(part.getName()).append('"');
            Object value = part.getValue();
            byte[] content;
            if (value instanceof MultipartAttachment) {
                MultipartAttachment attachment = (MultipartAttachment) value;
                if (attachment.getClientFileName() != null) {
                    head.append("; filename=\"").append(attachment.getClientFileName()).append('"');
                }
                // An attachment without bytes is written with empty content rather than failing.
                content = attachment.getBytes() != null ? attachment.getBytes() : new byte[0];
            } else {
                // Other values are written through toString in the body's charset; a null value
                // gives empty content, and an unknown charset name throws
                // UnsupportedEncodingException.
                content = value != null ? value.toString().getBytes(charset) : new byte[0];
            }
            head.append("\r\n");
            // Plain NameValue parts, as a MultipartBodyBuilder may hold, get no Content-Type line.
            String contentType = part instanceof MultipartNameValue ? ((MultipartNameValue) part).getContentType() : null;
            if (contentType != null) {
                head.append("Content-Type: ").append(contentType).append("\r\n");
            }
            head.append("\r\n");
            out.writeBytes(head.toString().getBytes("ISO-8859-1"));
            out.writeBytes(content);
            // This CRLF is the line break MultipartBody.parse strips before the next delimiter.
            out.writeBytes("\r\n".getBytes("ISO-8859-1"));
        }
        // With no parts the output is only the closing line, for boundary B "--B--\r\n".
        out.writeBytes(("--" + boundary + "--\r\n").getBytes("ISO-8859-1"));
        return out.toByteArray();
    }
}
