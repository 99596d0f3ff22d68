package org.lanreren.swf;

import org.lanreren.stream.FlvStreamReader;

import java.io.IOException;

/**
 * This is an abstract SwfTag that carries a character id.
 */
public abstract class IdentifiedSwfTag
        extends AbstractSwfTag
        implements Identifiable
{
    /**
     * Null until parse() or setTagId() runs; CharacterRegistry takes a null id to mean "assign a
     * free one".
     */
    private Integer tagId;

    public IdentifiedSwfTag(final int tagCode)
    {
        super(tagCode);
    }

    @Override
    public final Integer getTagId()
    {
        return tagId;
    }

    @Override
    public final void setTagId(final Integer tagId)
    {
        this.tagId = tagId;
    }

    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder("tagid ");
        result.append(getTagId()).append(' ');
        result.append(super.toString());
        return result.toString();
    }

    /**
     * Final, so every subclass reads the 16-bit character id first and only the rest in
     * parseNested().
     */
    @Override
    public final void parse(FlvStreamReader in)
            throws IOException
    {
        tagId = new Integer(in.readU16());
        parseNested(in);
    }

    /**
     * Begins reading the tag, beyond this identification number
     *
     * @param in The FlvStreamReader from which to read the data.
     **/
    protected abstract void parseNested(FlvStreamReader in)
            throws IOException;

}
