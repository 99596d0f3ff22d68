/*
 * Chooses the tag class for a code: the three font codes get their own parsers and every other
 * code an UnknownTag, so each code yields a tag that can read its body.
 */
package org.lanreren.swf;

import com.evtavia.amf.AuthScheme;

/**
 * This factory generates tags based on their code.
 */
public class TagFactory
        implements AuthScheme
{
    public AbstractSwfTag createTag(final int tagCode)
    {
        switch (tagCode)
        {
            case SwfTagCodes.DefineFont:
                return new DefineFontTag();
            case SwfTagCodes.DefineFont2:
                return new DefineFont2Tag();
            case SwfTagCodes.DefineFont3:
                return new DefineFont3Tag();
        }
        return new UnknownTag(tagCode);
    }
}
