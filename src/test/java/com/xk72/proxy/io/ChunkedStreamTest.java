package com.xk72.proxy.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ChunkedStreamTest {
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3-byte buffer makes reads split chunk data and size lines, which exercises partial
        // reads.
        byte[] b = new byte[3];
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    void roundTripEndsAtLastChunk() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ChunkedOutputStream chunked = new ChunkedOutputStream(wire);
        chunked.write("hello ".getBytes(StandardCharsets.US_ASCII));
        // An empty write must add no chunk. A "0" chunk would end the body early.
        chunked.write(new byte[0]);
        chunked.write("chunked world".getBytes(StandardCharsets.US_ASCII));
        chunked.close();
        // Sizes are hex: "chunked world" is 13 bytes, written "d". close() adds the last chunk and
        // the empty line.
        assertEquals("6\r\nhello \r\nd\r\nchunked world\r\n0\r\n\r\n", wire.toString("US-ASCII"));

        // Bytes after the terminator must stay unread, so a following message on the same
        // connection is intact.
        wire.write("NEXT".getBytes(StandardCharsets.US_ASCII));
        ConnectionInput in = new ConnectionInput(new ByteArrayInputStream(wire.toByteArray()));
        assertArrayEquals("hello chunked world".getBytes(StandardCharsets.US_ASCII), readAll(new ChunkedInputStream(in)));
        assertArrayEquals("NEXT".getBytes(StandardCharsets.US_ASCII), readAll(in));
    }

    @Test
    void extensionsAndTrailersAreSkipped() throws IOException {
        // The ";name=value" extension is ignored, "A" is 10 bytes, and the trailer is read up to
        // the empty line, leaving "rest".
        String wire = "3;name=value\r\nabc\r\nA\r\n0123456789\r\n0\r\nTrailer: x\r\n\r\nrest";
        ByteArrayInputStream raw = new ByteArrayInputStream(wire.getBytes(StandardCharsets.US_ASCII));
        assertEquals("abc0123456789", new String(readAll(new ChunkedInputStream(raw)), StandardCharsets.US_ASCII));
        assertEquals("rest", new String(readAll(raw), StandardCharsets.US_ASCII));
    }

    @Test
    void badFramingFails() {
        // A size line that is not hex fails.
        assertThrows(IOException.class, () -> readAll(new ChunkedInputStream(new ByteArrayInputStream("zz\r\n".getBytes(StandardCharsets.US_ASCII)))));
        // Data shorter than the declared size fails instead of returning short.
        assertThrows(IOException.class, () -> readAll(new ChunkedInputStream(new ByteArrayInputStream("5\r\nab".getBytes(StandardCharsets.US_ASCII)))));
    }
}
