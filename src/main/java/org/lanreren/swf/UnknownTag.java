package org.lanreren.swf;

import com.xk72.proxy.relay.ServerHandlerBase;
import org.lanreren.stream.FlvStreamReader;

import java.io.IOException;

/**
 * A tag whose contents are not parsed; its body is skipped.
 */
public final class UnknownTag
        extends AbstractSwfTag
{
    public UnknownTag(final int tagCode)
    {
        super(tagCode);
    }

    /**
     * Skips the tag body.
     *
     * @param in The FlvStreamReader from which to read the data.
     **/
    @Override
    public final void parse(final FlvStreamReader in)
            throws IOException
    {
        // Skips exactly the length from the tag header, leaving the stream at the next tag header.
        in.skip(getLength());
    }

    @Override
    public final void accept(final ServerHandlerBase visitor)
    {
    }

}
