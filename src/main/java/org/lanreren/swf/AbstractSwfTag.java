package org.lanreren.swf;

import com.xk72.proxy.relay.ServerHandlerBase;
import com.evtavia.amf.AuthScheme;
import org.lanreren.stream.FlvStreamReader;

import java.io.IOException;

/**
 * Base class for all SWF tags.
 */
public abstract class AbstractSwfTag
        implements AuthScheme
{
    /**
     * The length of a SWF tag, as it appears in the tag header.
     */
    private int length;
    private int tagCode;
    /**
     * The reader that created this tag.
     */
    private TagReader owner;

    /**
     * Creates an abstract SWF tag with the given tag code.
     *
     * @param tagCode
     *         The integer code of the tag.
     */
    public AbstractSwfTag(final int tagCode)
    {
        // This code is replaced by the one read from the tag header when read() runs.
        setTagCode(tagCode);
    }

    /**
     * Records the tag code and length, then reads the tag body.
     *
     * @param in
     *         The FlvStreamReader from which to read the data.
     * @throws IOException
     *         If an I/O error occurs.
     */
    public final void read(final FlvStreamReader in, final int tagCode, final int length)
            throws IOException
    {
        // The length must be set before parse(), since UnknownTag and DefineFontTag compute their
        // skips from getLength().
        setTagCode(tagCode);
        setLength(length);
        parse(in);
    }

    /**
     * Reads the tag body.
     *
     * @param in
     *         The FlvStreamReader from which to read the data.
     * @throws IOException
     *         If an I/O error occurs.
     */
    private void parseNested(final FlvStreamReader in)
            throws IOException
    {
        parse(in);
    }

    /**
     * Reads the body of the SWF tag, past the tag code and length
     * values.
     *
     * @param reader
     *         The FlvStreamReader to read the tag body from.
     * @throws IOException
     *         If an I/O error occurs.
     */
    public abstract void parse(FlvStreamReader reader)
            throws IOException;

    private TagReader getOwner()
    {
        return owner;
    }

    /**
     * Set by TagReader before read() is called.
     */
    public final void setOwner(final TagReader owner)
    {
        this.owner = owner;
    }

    /**
     * Visits this object with a ServerHandlerBase object.
     *
     * @param visitor
     *         The ServerHandlerBase to visit this object with.
     */
    public abstract void accept(ServerHandlerBase visitor);

    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder("AbstractSwfTag id ");
        result.append(getTagCode()).append(" len ");
        result.append(getLength()).append(" class ");
        result.append(super.toString());
        return result.toString();
    }

    private int getTagCode()
    {
        return tagCode;
    }

    private void setTagCode(final int tagCode)
    {
        this.tagCode = tagCode;
    }

    /**
     * Body length from the tag header, not counting the header itself; TagReader uses it to find
     * where the next tag starts.
     */
    public final int getLength()
    {
        return length;
    }

    private void setLength(final int length)
    {
        this.length = length;
    }

}
