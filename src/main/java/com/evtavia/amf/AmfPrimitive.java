package com.evtavia.amf;

/**
 * A value fully described by its type, with no value text of its own.
 */
public interface AmfPrimitive extends AmfReference
{
}
