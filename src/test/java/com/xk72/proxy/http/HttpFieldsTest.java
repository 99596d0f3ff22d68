/*
 * Feeds raw header text through ConnectionInput and checks how HttpFields reads request and status
 * lines, folded and pseudo headers, and the raw size. It also checks that the body is left unread.
 * The second test builds request lines from their parts in origin and absolute form.
 */
package com.xk72.proxy.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.xk72.proxy.io.ConnectionInput;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpFieldsTest {
    /**
     * ISO-8859-1 maps each character to one byte, so a string's length equals its byte count.
     */
    private static ConnectionInput input(String text) {
        return new ConnectionInput(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void readsRequestHeaderAndLeavesBody() throws Exception {
        // A leading empty line comes before the request line. " two" continues X-Long, and
        // ":authority" is a name that starts with a colon.
        String head = "\r\nPOST http://example.com:8080/a?b=1 HTTP/1.1\r\nHost: example.com\r\nX-Long: one\r\n two\r\n:authority: x\r\n\r\n";
        ConnectionInput in = input(head + "BODY");
        in.beginMessage();
        HttpFields fields = in.readHeaders();
        assertEquals("POST", fields.getRequestMethod());
        assertEquals("http://example.com:8080/a?b=1", fields.getRequestString());
        assertEquals(1.1, fields.getHttpVersion());
        // The lookup name differs in case from "X-Long", and the folded line is joined with a
        // single space.
        assertEquals("one two", fields.getField("x-long"));
        assertEquals("x", fields.getField(":authority"));
        // The raw size counts every header byte, including the leading CRLF and the closing blank
        // line, but not the body.
        assertEquals(head.length(), fields.getRawSize());
        byte[] rest = new byte[4];
        in.readFully(rest, 0, 4);
        assertEquals("BODY", new String(rest, StandardCharsets.ISO_8859_1));
        // Once the body is consumed the stream is empty, so reading another header block fails
        // with EOFException.
        assertThrows(EOFException.class, in::readHeaders);
    }

    @Test
    void statusLineAndRequestLineForms() throws Exception {
        HttpFields response = input("HTTP/1.0 404 Not Found\r\nContent-Length: 12abc\r\n\r\n").readHeaders();
        assertEquals(404, response.getResponseStatus());
        assertEquals("Not Found", response.getResponseStatusDescription());
        assertEquals(1.0, response.getHttpVersion());
        // Only the leading digits of "12abc" are taken.
        assertEquals(12, response.getLongField("Content-Length"));

        HttpFields request = new HttpFields();
        // Port -1 and false give the origin form, with only the path and query on the request
        // line.
        request.setRequestFields("GET", "http", "example.com", -1, "/x?y", "HTTP/1.1", false);
        assertEquals("GET /x?y HTTP/1.1", request.getFirstLine());
        // With true, the absolute form carries scheme, host and port. A null path becomes "/".
        request.setRequestFields("GET", "https", "example.com", 8443, null, "HTTP/1.0", true);
        assertEquals("GET https://example.com:8443/ HTTP/1.0", request.getFirstLine());
        // Serialising adds CRLF after the first line and a blank line to end the headers.
        assertEquals("GET https://example.com:8443/ HTTP/1.0\r\n\r\n", new String(request.toByteArray(), StandardCharsets.ISO_8859_1));
        // Fields with no first line and no headers serialise to nothing at all.
        assertEquals(0, new HttpFields().toByteArray().length);
    }
}
