/*
 * Checks MultipartBody in both directions: splitting a body at its boundary, decoding text and
 * attachment parts, a write-then-parse round trip, and reading the boundary from a Content-Type.
 * The parse helper turns a string into bytes as ISO-8859-1, so each char becomes exactly one byte.
 * That lets raw UTF-8 sequences be written as pairs of escapes.
 */
package com.xk72.charles.lib.multipart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MultipartBodyTest {
    private static MultipartBody parse(String body, String contentType) throws IOException {
        return new MultipartBody(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)), contentType);
    }

    @Test
    void partsAreSplitAtTheBoundary() throws IOException {
        // The preamble before the first boundary line does not become a part, and the quoted
        // boundary parameter is used as xyz. The two escaped chars become the two UTF-8 bytes of
        // é.
        MultipartBody body = parse("preamble\r\n--xyz\r\n"
                + "Content-Disposition: form-data; name=\"text\"\r\n\r\n"
                + "caf\u00c3\u00a9\r\n"
                + "--xyz\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n"
                + "\r\n--x\r\n"
                + "--xyz--\r\n", "multipart/form-data; boundary=\"xyz\"");
        assertEquals(2, body.size());
        MultipartNameValue text = body.getPart(0);
        assertEquals("text", text.getName());
        assertFalse(text.isAttachment());
        // Text parts are decoded as UTF-8 unless the Content-Type names a charset.
        assertEquals("caf\u00e9", text.getValue());
        assertNull(text.getContentType());
        MultipartNameValue file = body.getPart(1);
        // The part with a filename parameter is an attachment, so its value is a
        // MultipartAttachment rather than a String.
        assertTrue(file.isAttachment());
        assertEquals("application/octet-stream", file.getContentType());
        MultipartAttachment attachment = (MultipartAttachment) file.getValue();
        assertEquals("a.bin", attachment.getClientFileName());
        // A line that only starts like the boundary belongs to the content.
        assertArrayEquals("\r\n--x".getBytes(StandardCharsets.ISO_8859_1), attachment.getBytes());
    }

    @Test
    void writtenBodyParsesBackToTheSameParts() throws IOException {
        MultipartBody body = new MultipartBody();
        body.addField("a", "1");
        MultipartAttachment attachment = new MultipartAttachment();
        attachment.setClientFileName("f.txt");
        // The bytes 0, CR, LF and '-' check that a control byte and a line break followed by a
        // dash survive writing and parsing unchanged.
        attachment.setBytes(new byte[]{0, 13, 10, 45});
        body.addValue("f", attachment, "text/plain");
        // getContentType of a built body has to carry the boundary the body was written with,
        // because the constructor rejects a Content-Type without one.
        MultipartBody back = new MultipartBody(new ByteArrayInputStream(body.getBytes()), body.getContentType());
        assertEquals(2, back.size());
        assertEquals("1", back.getPart(0).getValue());
        assertEquals("text/plain", back.getPart(1).getContentType());
        assertArrayEquals(attachment.getBytes(), ((MultipartAttachment) back.getPart(1).getValue()).getBytes());
    }

    @Test
    void aContentTypeWithoutBoundaryIsRejected() {
        // Without a boundary parameter the constructor throws IOException instead of returning an
        // empty body.
        assertThrows(IOException.class, () -> parse("--a\r\n\r\n", "multipart/form-data"));
        // The parameter name is matched regardless of case, the quotes are removed, the inner
        // space is kept, and the later parameter is ignored.
        assertEquals("a b", MultipartBody.parseBoundary("multipart/mixed; BOUNDARY=\"a b\"; x=1"));
    }
}
