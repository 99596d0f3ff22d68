package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a body in the HTTP/1.1 chunked transfer coding: each write becomes one chunk, and close
 * writes the last (empty) chunk.
 */
public class ChunkedOutputStream extends FilterOutputStream {
    private static final byte[] CRLF = { '\r', '\n' };
    private boolean closed = false;

    public ChunkedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // Each single byte becomes a chunk of its own.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // A zero-length chunk would end the body, so an empty write writes nothing.
        if (len <= 0) {
            return;
        }
        // The size is written in lower-case hex: 300 bytes give "12c".
        out.write(Integer.toHexString(len).getBytes(StandardCharsets.US_ASCII));
        out.write(CRLF);
        out.write(b, off, len);
        out.write(CRLF);
    }

    /**
     * Writes the last chunk and an empty trailer, then closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // A second close writes nothing, so the last chunk appears once.
        closed = true;
        out.write('0');
        out.write(CRLF);
        out.write(CRLF);
        out.flush();
        out.close();
    }
}
