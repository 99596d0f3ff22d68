/*
 * Reads the SWF header from a stream: a three-byte signature, a version byte and a 32-bit file
 * length from the raw stream, then the frame rectangle, frame rate and frame count. When the
 * signature starts with 'C' the rest is read through an inflating stream, and the FlvStreamReader
 * returned by read sits just past the header, ready for TagReader.
 */
package org.lanreren.swf;

import com.xk72.proxy.relay.ServerHandlerBase;
import com.renleto.util.SafeInflater;
import com.evtavia.amf.AuthScheme;
import com.xk72.charles.repeat.FileCopier;
import org.lanreren.stream.FlvStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * This class reads SWF headers from streams.
 */
public final class SwfReader
        implements AuthScheme
{
    private int swfVersion;
    private int fileLength;
    private boolean compressed;
    private SwfRect frameRect;
    private int frameRateFixed;
    private int frameCount;

    private void accept(final ServerHandlerBase visitor)
    {
    }

    /**
     * Counts signature, version, file length, frame rectangle, frame rate and frame count; with a
     * 9-byte rectangle this is 3 + 1 + 4 + 9 + 2 + 2 = 21. The frame rectangle is only set once
     * read has run.
     */
    private int getHeaderLength()
    {
        return 3 + 1 + 4 + getFrameRect().getByteSize() + 2 + 2;
    }

    /**
     * 'F' marks an uncompressed file and 'C' a compressed one; both must be followed by "WS".
     */
    private static boolean isSignatureValid(final byte[] header)
    {
        return (header[0] == 'C' || header[0] == 'F') &&
               header[1] == 'W' && header[2] == 'S';
    }

    /**
     * Consumes the three signature bytes from the stream.
     */
    public static boolean readSignature(final InputStream istream)
            throws IOException
    {
        final byte header[] = new byte[3];
        FileCopier.readFully(istream, header);
        return isSignatureValid(header);
    }

    public final int getSwfVersion()
    {
        return swfVersion;
    }

    private void setSwfVersion(final int swfVersion)
    {
        this.swfVersion = swfVersion;
    }

    public final int getFileLength()
    {
        return fileLength;
    }

    private void setFileLength(final int length)
    {
        fileLength = length;
    }

    public final boolean isCompressed()
    {
        return compressed;
    }

    private void setCompressed(final boolean value)
    {
        compressed = value;
    }

    private int getFrameRateFixed()
    {
        return frameRateFixed;
    }

    private void setFrameRateFixed(final int frameRateFixed)
    {
        this.frameRateFixed = frameRateFixed;
    }

    /**
     * The stored rate is 8.8 fixed point and this drops the fraction: 0x1880 gives 24.
     */
    public final int getFrameRate()
    {
        return frameRateFixed >> 8;
    }

    private void setFrameRate(final int frameRate)
    {
        frameRateFixed = frameRate << 8;
    }

    public final SwfRect getFrameRect()
    {
        return frameRect;
    }

    private void setFrameRect(final SwfRect rect)
    {
        frameRect = rect;
    }

    public final int getFrameCount()
    {
        return frameCount;
    }

    private void setFrameCount(final int count)
    {
        frameCount = count;
    }

    public final FlvStreamReader read(final InputStream istream)
        throws IOException
    {
        final byte header[] = new byte[3];
        FileCopier.readFully(istream, header);

        if (!isSignatureValid(header))
        {
            throw new IOException("Not a SWF");
        }

        setCompressed(header[0] == 'C');

        FlvStreamReader reader = new FlvStreamReader(istream);
        setSwfVersion(reader.readU8());
        // Version and length are read before the inflater is attached, because only the bytes
        // after them are compressed.
        setFileLength(reader.readU32());
        if (isCompressed())
        {
            final InflaterInputStream iistream =
                new InflaterInputStream(istream, new SafeInflater());
            // From here every read, including those made later through the returned reader, goes
            // through the inflater.
            reader = new FlvStreamReader(iistream);
        }

        final SwfRect frameRect = new SwfRect();
        setFrameRect(frameRect);
        frameRect.read(reader);

        setFrameRateFixed(reader.readU16());
        setFrameCount(reader.readU16());
        return reader;
    }

}
