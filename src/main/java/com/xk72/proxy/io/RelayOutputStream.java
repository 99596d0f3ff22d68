package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes a body through to a connection's output. Closing it only flushes: the connection stays
 * open for the next message.
 */
public final class RelayOutputStream extends FilterOutputStream {
    public RelayOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Passes the whole range in one call instead of FilterOutputStream's byte-by-byte writes.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Flushes without closing out, so the connection stays usable.
        out.flush();
    }
}
