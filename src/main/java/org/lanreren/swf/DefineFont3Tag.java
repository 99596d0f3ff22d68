package org.lanreren.swf;

/**
 * The DefineFont3 tag, read the same way as a DefineFont2 tag.
 */
public final class DefineFont3Tag extends DefineFont2Tag
{
}
