/*
 * SAX handler that collects each element's text and passes element starts and ends to the handler
 * held by an XmlParser. Entering an element pushes the enclosing buffer and pending-space flag
 * onto a stack and starts a new buffer. Leaving it sends the collected text and pops the saved
 * state, so a parent's text resumes around its children. Outside CDATA each chunk is trimmed and a
 * single space marks whitespace at chunk boundaries, while CDATA chunks, flagged through the
 * lexical callbacks, are kept as they are. Comments, entities and DTD events are ignored.
 */
package com.xk72.lib;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

final class XmlTextCollector
        extends DefaultHandler
        implements LexicalHandler {

    private final Stack<ElementState> elementStack = new Stack<ElementState>();
    /**
     * Text of the current element only; child element text goes to the child's own buffer. Null
     * until the first element starts.
     */
    private StringBuffer text;
    /**
     * True when the last plain chunk ended in whitespace, so the next chunk gets a leading space.
     */
    private boolean pendingSpace;
    private boolean inCdata;
    private XmlParser parser;

    private XmlTextCollector(XmlParser parser) {
        this.parser = parser;
    }

    XmlTextCollector(XmlParser parser, byte unused) {
        this(parser);
    }

    public final void startElement(String uri, String name, String qName, Attributes attrs)
            throws SAXException {
        // collect text and attributes
        elementStack.push(new ElementState(text, pendingSpace));
        text = new StringBuffer();
        parser.handler.startElement(name, attrs);
        // Reset so the new element's text starts with a space only when its first chunk itself
        // begins with whitespace.
        pendingSpace = false;
    }

    public final void endElement(String uri, String name, String qName)
            throws SAXException {
        // Sent before popping, so the handler gets this element's own text, not its parent's.
        parser.handler.endElement(name, text.toString());
        ElementState parent = elementStack.pop();
        text = parent.text;
        pendingSpace = parent.pendingSpace;
    }

    public final void characters(char[] chars, int start, int length) {
        String s = new String(chars, start, length);
        // Skipping empty chunks keeps the charAt(0) check below in range.
        if (s.length() == 0) return;
        // Runs of whitespace between chunks collapse to one space. For "a" followed by " b", the
        // text becomes "a b". CDATA chunks get no separator.
        if (!inCdata && (pendingSpace || (s.charAt(0) <= 32))) text.append(' ');
        if (!inCdata) {
            text.append(s.trim());
            // For chunks "a " then "b": "a" is stored with the flag set, then "b" gets a space,
            // giving "a b". A whitespace-only chunk adds a space and sets the flag, so it can
            // yield two spaces.
            pendingSpace = (s.length() > 0)
                    && (s.charAt(s.length() - 1) <= 32);
        } else {
            text.append(s);
            // Cleared so trailing whitespace before a CDATA section is not carried past it; "x "
            // followed by CDATA "y" gives "xy".
            pendingSpace = false;
        }
    }

    /**
     * Comment text is not added to the element text.
     */
    public final void comment(char[] chars, int start, int i1) {
    }

    public final void startCDATA() {
        inCdata = true;
    }

    public final void endCDATA() {
        inCdata = false;
    }

    public final void startEntity(String s) {
    }

    public final void endEntity(String s) {
    }

    public final void startDTD(String s, String s1, String s2) {
    }

    public final void endDTD() {
    }

    /**
     * The enclosing element's text and pending-space flag, restored when the child element ends.
     */
    private static final class ElementState {
        final StringBuffer text;
        final boolean pendingSpace;

        ElementState(StringBuffer text, boolean pendingSpace) {
            this.text = text;
            this.pendingSpace = pendingSpace;
        }
    }
}
