/*
 * Passes frame header flags and payload bytes through unchanged, implementing the compressor
 * contract as a no-op.
 */
package com.xk72.proxy.websocket;

final class IdentityExtension implements FrameCompressor {
    @Override
    public int header(final int flags) {
        return flags;
    }

    @Override
    public byte[] transform(final boolean compressed, final byte[] payload) {
        return payload;
    }
}
