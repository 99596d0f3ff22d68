/*
 * A concrete bit reader that passes single-byte reads, array reads and close straight to the
 * wrapped stream. This is the same stream the inherited byte-level reads use.
 */
package com.xk72.io;

import java.io.IOException;
import java.io.InputStream;

public final class DefaultBitInputStream extends BitInputStream
{
    public DefaultBitInputStream(final InputStream inputStream)
    {
        super(inputStream);
    }
    
    private DefaultBitInputStream(final InputStream inputStream, final boolean swapBytes)
    {
        super(inputStream, swapBytes);
    }

    @Override
    public final int read() throws IOException
    {
        // Returns -1 at end of stream, which the bit reads turn into an EOFException.
        return in.read();
    }
    
    @Override
    public final int read(final byte b[], final int offset, final int length) throws IOException
    {
        return in.read(b, offset, length);
    }
    
    @Override
    public final void close() throws IOException
    {
        in.close();
    }
}
