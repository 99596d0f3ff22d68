package org.lanreren.swf;

import com.xk72.proxy.relay.ServerHandlerBase;
import org.lanreren.stream.FlvStreamReader;

import java.io.IOException;

/**
 * The DefineFont tag.  Only the glyph count is recorded; the rest
 * of the tag is skipped.
 */
public final class DefineFontTag
        extends IdentifiedSwfTag
{
    /**
     * Number of glyphs in the font.
     **/
    private int glyphCount;

    /**
     * Creates a DefineFont subtag.
     **/
    public DefineFontTag()
    {
        super(SwfTagCodes.DefineFont);
    }

    /**
     * Returns the glyph count derived in parseNested().
     */
    public final int getGlyphCount()
    {
        return glyphCount;
    }

    @Override
    public final String toString()
    {
        final StringBuffer result = new StringBuffer();
        result.append("Unnamed, ");
        result.append(glyphCount);
        result.append(" glyphs");
        return result.toString();
    }

    private void setTagCode(final int glyphCount)
    {
        this.glyphCount = glyphCount;
    }

    /**
     * Performs the actual reading of the structures in the SWF file.
     *
     * @param in The FlvStreamReader from which to read the data.
     **/
    @Override
    protected final void parseNested(final FlvStreamReader in)
            throws IOException
    {
        // The first offset tells us how many offsets we have in total.
        final int first = in.readU16();
        // Two bytes per offset, including the first.
        glyphCount = first / 2;
        // The first offset points just past the table of 2-byte offsets, so halving it gives the
        // count: a first offset of 8 means 4 glyphs. A first offset below 2 gives no table and
        // throws.
        if (glyphCount < 1)
        {
            throw new IOException("DefineFont offset table too short: " + first);
        }
        final int[] offsets = new int[glyphCount];
        offsets[0] = first;
        // The remaining offsets are read only to advance the stream.
        for (int index = 1; index < glyphCount; index++)
        {
            offsets[index] = in.readU16();
        }
        // Skip the rest of the font.
        in.skip(getLength() - first);
    }

    @Override
    public final void accept(final ServerHandlerBase visitor)
    {
    }

}
