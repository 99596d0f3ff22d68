package com.xk72.proxy.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body in the HTTP/1.1 chunked transfer coding and gives the data without the chunk
 * framing. It ends (-1) after the last chunk and its trailer, leaving the underlying stream at the
 * next message.
 */
public class ChunkedInputStream extends FilterInputStream {
    /** Bytes left in the current chunk. */
    private long remaining = 0;
    private boolean finished = false;

    public ChunkedInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads one line up to LF, without the line end.
     */
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Only LF ends a line. A CR before it is dropped below, so bare LF line ends are accepted.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException("EOF in chunked body");
            }
            line.append((char) c);
        }
        int len = line.length();
        if (len > 0 && line.charAt(len - 1) == '\r') {
            line.setLength(len - 1);
        }
        return line.toString();
    }

    /**
     * Moves to the data of the next chunk. Returns false once the last chunk has been read.
     */
    private boolean nextChunk() throws IOException {
        if (finished) {
            return false;
        }
        String line = readLine();
        // chunk extensions follow a ';'
        int semi = line.indexOf(';');
        // Blanks around the size are allowed: "1a ; ext" gives 26 bytes.
        String size = (semi >= 0 ? line.substring(0, semi) : line).trim();
        try {
            remaining = Long.parseLong(size, 16);
        } catch (NumberFormatException e) {
            // Also reached when the size overflows a long.
            throw new IOException("Invalid chunk size: \"" + line + "\"");
        }
        // parseLong accepts a sign, so "-5" gets here.
        if (remaining < 0) {
            throw new IOException("Invalid chunk size: \"" + line + "\"");
        }
        if (remaining == 0) {
            // the trailer ends with an empty line
            while (readLine().length() > 0) {
            }
            // Later reads return -1 without touching the stream, which now holds the next message.
            finished = true;
            return false;
        }
        return true;
    }

    /** Reads the line end after a chunk's data. */
    private void endChunk() throws IOException {
        if (readLine().length() != 0) {
            throw new IOException("Missing CRLF after chunk data");
        }
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (remaining == 0 && !nextChunk()) {
            return -1;
        }
        // The cast fits, since the count is at most len.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n < 0) {
            throw new EOFException("EOF in chunked body");
        }
        remaining -= n;
        // The CRLF is consumed right after the chunk's last byte, so the next read starts at a
        // size line.
        if (remaining == 0) {
            endChunk();
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping has to read, because the framing must be parsed. The buffer is at most 8192
        // bytes, and empty for n <= 0.
        byte[] buf = new byte[(int) Math.min(Math.max(n, 0), 8192)];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        if (finished) {
            return 0;
        }
        // Never more than the current chunk, since the framing after it is not data.
        return (int) Math.min(remaining, in.available());
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Does not close the underlying stream, which carries the next message.
     */
    @Override
    public void close() {
    }
}
