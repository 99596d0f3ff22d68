/*
 * Parses a multipart request body into an ordered list of parts and turns it back into bytes. The
 * stream constructor reads every byte and takes the boundary and charset from the Content-Type.
 * Then parse walks the data with byte searches for the delimiter, reading each part's headers and
 * copying its content up to the next delimiter. Parts can also be added directly. getContentType
 * and getBytes both hand this body's boundary, charset and part list to a new MultipartWriter.
 * getParts returns the list field itself.
 */
package com.xk72.charles.lib.multipart;

import com.app.proxy.Fields;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A multipart/form-data body as a list of parts. Parsed from a stream it keeps the boundary of the
 * Content-Type; built empty it makes its own. A part with a file name holds a MultipartAttachment,
 * any other part its text decoded in the body's charset (UTF-8 unless the Content-Type names
 * another).
 */
public class MultipartBody implements RequestBody {
    /**
     * Set by a constructor and never changed afterwards; the parser and every MultipartWriter
     * built from this body read it.
     */
    private String boundary;
    private String charset = "UTF-8";
    private final List<MultipartNameValue> parts = new ArrayList<MultipartNameValue>();

    public MultipartBody() {
        boundary = newBoundary();
    }

    public MultipartBody(InputStream in, String contentType) throws IOException {
        // A missing boundary is fatal because parse has nothing to split the data on.
        boundary = parseBoundary(contentType);
        if (boundary == null) {
            throw new IOException("No multipart boundary in content type: " + contentType);
        }
        // The charset must be set before parse, which decodes every text part with it.
        charset = BodyDecoder.charsetOrDefault(contentType, charset);
        parse(readAll(in));
    }

    public static boolean isMultipart(Fields fields) {
        String mimeType = BodyDecoder.getMimeType(fields);
        // Any multipart subtype counts and case is ignored, so "Multipart/Mixed; boundary=x"
        // passes as well as form-data.
        return mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    /**
     * The boundary parameter of a Content-Type, without quotes; null when there is none.
     */
    public static String parseBoundary(String contentType) {
        if (contentType == null) {
            return null;
        }
        // The search runs on a lowercased copy so "Boundary=" also matches, but the value is cut
        // from the original string and keeps its case.
        int index = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (index == -1) {
            return null;
        }
        String value = contentType.substring(index + "boundary=".length());
        // A quoted value ends at the next quote, or runs to the end when unclosed: boundary="ab;c"
        // gives ab;c.
        if (value.startsWith("\"")) {
            int end = value.indexOf('"', 1);
            return end == -1 ? value.substring(1) : value.substring(1, end);
        }
        // An unquoted value ends at the next semicolon: "boundary=abc; charset=x" gives abc.
        int end = value.indexOf(';');
        return (end == -1 ? value : value.substring(0, end)).trim();
    }

    static String newBoundary() {
        return "----CharlesBoundary" + Long.toHexString(System.nanoTime());
    }

    public String getBoundary() {
        return boundary;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void addField(String name, String value) {
        parts.add(new MultipartNameValue(name, value, null));
    }

    /**
     * Appends a part and returns its index.
     */
    public int addValue(String name, Object value, String contentType) {
        parts.add(new MultipartNameValue(name, value, contentType));
        return parts.size() - 1;
    }

    public List<MultipartNameValue> getParts() {
        return parts;
    }

    public MultipartNameValue getPart(int index) {
        return parts.get(index);
    }

    public MultipartNameValue valueAt(int index) {
        return parts.get(index);
    }

    public int indexOf(MultipartNameValue part) {
        return parts.indexOf(part);
    }

    public int getPartCount() {
        return parts.size();
    }

    public int size() {
        return parts.size();
    }

    @Override
    public String getContentType() {
        // A fresh writer per call reads the same boundary field as getBytes, so the header and the
        // body carry the same boundary.
        return new MultipartWriter(this).contentType();
    }

    @Override
    public byte[] getBytes() throws UnsupportedEncodingException {
        return new MultipartWriter(this).toBytes();
    }

    @Override
    public String toString() {
        return "Multipart";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads to the end of the stream in 8 KB chunks; the stream is not closed here.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads the parts between "--boundary" lines, up to "--boundary--" or the end of the data.
     * Header lines end with CRLF or a bare LF; the line break before each boundary belongs to it.
     */
    private void parse(byte[] data) throws IOException {
        // an empty body, as a newly composed request has, holds no parts
        if (data.length == 0) {
            return;
        }
        // Latin-1 maps each boundary character to one byte, so the delimiter can be matched byte
        // for byte against the raw data.
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        if (pos == -1) {
            throw new IOException("Multipart boundary not found");
        }
        while (true) {
            pos += delimiter.length;
            // Two dashes right after a delimiter mark the closing "--boundary--" and end parsing;
            // a delimiter at the very end of the data without them makes the header loop below
            // throw.
            if (pos + 1 < data.length && data[pos] == '-' && data[pos + 1] == '-') {
                return;
            }
            // Skips the rest of the delimiter line to the start of the first header line.
            pos = skipLine(data, pos);
            String name = null;
            String fileName = null;
            String contentType = null;
            while (true) {
                int end = lineEnd(data, pos);
                if (end == -1) {
                    throw new IOException("Multipart part headers not terminated");
                }
                // Latin-1 maps every byte to one char; lineEnd already leaves out the CR of a
                // CRLF.
                String line = new String(data, pos, end - pos, StandardCharsets.ISO_8859_1);
                pos = skipLine(data, end);
                if (line.isEmpty()) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon == -1) {
                    continue;
                }
                String header = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (header.equalsIgnoreCase("Content-Disposition")) {
                    name = parameter(value, "name");
                    fileName = parameter(value, "filename");
                } else if (header.equalsIgnoreCase("Content-Type")) {
                    contentType = value;
                }
            }
            int next = indexOf(data, delimiter, pos);
            if (next == -1) {
                throw new IOException("Multipart body not terminated");
            }
            int contentEnd = next;
            // Trims the one line break, LF or CRLF, that belongs to the delimiter: for "hi\r\n--B"
            // the content is "hi". Content that itself ends with a line break keeps it.
            if (contentEnd > pos && data[contentEnd - 1] == '\n') {
                contentEnd--;
                if (contentEnd > pos && data[contentEnd - 1] == '\r') {
                    contentEnd--;
                }
            }
            byte[] content = new byte[contentEnd - pos];
            System.arraycopy(data, pos, content, 0, content.length);
            // A filename parameter, even an empty one, makes the part an attachment with the raw
            // bytes; otherwise the bytes are decoded as text in the body's charset.
            if (fileName != null) {
                MultipartAttachment attachment = new MultipartAttachment();
                attachment.setClientFileName(fileName);
                attachment.setBytes(content);
                parts.add(new MultipartNameValue(name, attachment, contentType));
            } else {
                parts.add(new MultipartNameValue(name, new String(content, charset), contentType));
            }
            // Restarting at the delimiter lets the loop's first step skip it and check for the
            // closing dashes.
            pos = next;
        }
    }

    /**
     * A parameter of a header value such as {@code form-data; name="a"}, unquoted; null if absent.
     */
    private static String parameter(String headerValue, String parameterName) {
        // Names are compared whole after trimming, so asking for "name" does not match "filename":
        // in form-data; name="a"; filename="b.txt" it gives a.
        for (String param : headerValue.split(";")) {
            int eq = param.indexOf('=');
            if (eq != -1 && param.substring(0, eq).trim().equalsIgnoreCase(parameterName)) {
                String value = param.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int lineEnd(byte[] data, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == '\n') {
                return i > from && data[i - 1] == '\r' ? i - 1 : i;
            }
        }
        return -1;
    }

    private static int skipLine(byte[] data, int pos) {
        while (pos < data.length && data[pos] != '\n') {
            pos++;
        }
        // Returns the index after the LF, or data.length + 1 when there is none, which makes a
        // later lineEnd call return -1.
        return pos + 1;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
