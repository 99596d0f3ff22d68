/*
 * Reads SWF tags one after another until a code 0 tag or the end of the stream, creating each
 * through the movie's TagFactory and collecting them in order in the tags list. setSwf has to be
 * called before readTags, which fetches the factory through the movie. After each tag reads its
 * body, the stream position is checked against the declared length.
 */
package org.lanreren.swf;

import com.xk72.proxy.relay.ServerHandlerBase;
import com.evtavia.amf.AuthScheme;
import org.lanreren.stream.FlvStreamReader;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tags of a SWF movie, creating them through the movie's
 * tag factory.
 */
public final class TagReader
        implements AuthScheme
{
    private final List<AbstractSwfTag> tags = new ArrayList<AbstractSwfTag>();
    private SwfMovie swf;

    public TagReader()
    {
        // No action required.
    }

    private TagReader(final SwfMovie swf)
    {
        this.swf = swf;
    }

    public final void readTags(final FlvStreamReader in)
            throws IOException
    {
        final TagFactory tagFactory = swf.getTagFactory();
        while (true)
        {
            final int tagCodeAndLength;
            try
            {
                // Running out of input before a header ends reading without an error; tags read so
                // far stay in the list.
                tagCodeAndLength = in.readU16();
            }
            catch (EOFException eofException)
            {
                eofException.printStackTrace();
                return;
            }
            // The 16-bit header holds a 10-bit code above a 6-bit length: 0x0C05 gives code 48 and
            // length 5.
            final int tagCode = tagCodeAndLength >>> 6;
            int length;
            // A length field of 0x3F means the real length follows as a 32-bit value.
            if ((length = tagCodeAndLength & 0x3F) == 0x3F)
            {
                length = in.readU32();
            }
            if (tagCode == SwfTagCodes.NullTag)
            {
                // This code marks the end of the SWF movie.
                break;
            }
            final AbstractSwfTag tag;
            tag = tagFactory.createTag(tagCode);
            tag.setOwner(this);
            // Taken after the header, so end is the position where the body ends.
            final long start = in.getPosition();
            final long end = start + length;
            // Read all the stuff in the tag.
            tag.read(in, tagCode, length);
            if (in.getPosition() != end)
            {
                // Reading past the end throws; stopping short skips the remaining bytes so the
                // next header lines up.
                if (end <= in.getPosition())
                {
                    final String message =
                            "Tag " + tagCode + " with length " + length +
                                    " class " + tag.getClass().getName() +
                                    " overran by " +
                                    (in.getPosition() - end) +
                                    " bytes";
                    throw new IOException(message);
                }
                // The tag stopped short; skip the leftovers.
                in.skip((int)(end - in.getPosition()));
            }
            tags.add(tag);
        }
    }

    private void accept(final ServerHandlerBase visitor)
    {
    }

    private SwfMovie getSwf()
    {
        return swf;
    }

    public final void setSwf(final SwfMovie swf)
    {
        this.swf = swf;
    }

    public final List<AbstractSwfTag> getTags()
    {
        return tags;
    }
}
