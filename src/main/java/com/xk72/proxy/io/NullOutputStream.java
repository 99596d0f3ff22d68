/*
 * Neither write method checks its arguments, so a null array or bad range is accepted without
 * error.
 */
package com.xk72.proxy.io;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public final class NullOutputStream extends OutputStream {
    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
