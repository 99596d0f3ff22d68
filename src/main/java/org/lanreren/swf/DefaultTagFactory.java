/*
 * Maps the DefineFont, DefineFont2 and DefineFont3 codes to their tag classes and any other code
 * to an UnknownTag, the same mapping TagFactory uses.
 */
package org.lanreren.swf;

import com.evtavia.amf.AuthScheme;

public final class DefaultTagFactory extends TagFactory
        implements AuthScheme
{

    @Override
    public AbstractSwfTag createTag(int tagCode)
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
