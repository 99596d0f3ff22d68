/*
 * Receives each element's start with its attributes and its end with the text collected for it.
 */
package com.xk72.lib;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface XmlContentHandler {

    public void startElement(String elemName, Attributes attrs)
        throws SAXException;

    public void endElement(String elemName, String elemText)
        throws SAXException;
}
