/*
 * Wraps a single XML text string as an AMF reference value whose type label is "XML"; toString
 * returns the text unchanged, including null.
 */
package com.evtavia.amf;

/**
 *  Holds XML content as text.
 */
public final class XmlContent implements AmfReference 
{

    private final String text;

    public XmlContent(String text) 
    {
        this.text = text;
    }

    @Override
    public final String getType() 
    {
        return "XML";
    }
    
    public final String getText() {
        return this.text;
    }
    @Override
    public final String toString() 
    {
        return text;
    }
}
