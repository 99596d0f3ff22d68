package org.lanreren.reader;

import java.io.InputStream;

import org.lanreren.stream.FlvStreamReader;

/**
 * A stream reader whose optional behaviour of the base reader is switched off.
 */
public final class SwfStreamReader extends FlvStreamReader
{
    public SwfStreamReader(InputStream istream)
    {
        super(istream);
    }

    /**
     * Fixed at false and final, so no subclass can switch it back on.
     */
    @Override
    protected final boolean none()
    {
        return false;
    }

}
