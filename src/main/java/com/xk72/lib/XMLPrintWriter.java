/*
 * Keeps two parallel stacks for the open elements and a flag for a start tag whose closing '>' is
 * still pending. Every writing method first closes a pending start tag, so the order of calls
 * alone fixes the document's structure. endElement pops both stacks, and endDocument closes
 * whatever is still open and then flushes.
 */
package com.xk72.lib;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

/**
 * Writes an XML document element by element. Attributes are written while the start tag is still
 * open, that is before any text or child element; a null attribute value writes nothing. With line
 * breaks on, each child element starts on a new line, indented two spaces a level when indenting
 * is on. writeText escapes its text; writeContent keeps it verbatim in CDATA sections.
 */
public final class XMLPrintWriter {
    private final PrintWriter out;
    /**
     * These are pushed and popped together. The top of each describes the innermost open element:
     * its name, used for the end tag, and whether a child element was written inside it.
     */
    private final Deque<String> elements = new ArrayDeque<String>();
    private final Deque<Boolean> hasChildElements = new ArrayDeque<Boolean>();
    /**
     * True from startElement until the next write or endElement. Attributes may be added only
     * while it is true, and an element ended while it is still true is written self-closed.
     */
    private boolean tagOpen;
    private boolean indenting;
    private boolean lineBreaks;

    public XMLPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public void setIndenting(boolean indenting) {
        this.indenting = indenting;
    }

    public void setLineBreaks(boolean lineBreaks) {
        this.lineBreaks = lineBreaks;
    }

    public void writeXmlDeclaration(String version, String encoding) {
        out.print("<?xml version=\"");
        out.print(version != null ? version : "1.0");
        out.print('"');
        if (encoding != null) {
            out.print(" encoding=\"");
            out.print(encoding);
            out.print('"');
        }
        out.print("?>");
        if (lineBreaks) {
            out.println();
        }
    }

    public void writeDocType(String rootElement, String publicId, String systemId, String internalSubset) {
        out.print("<!DOCTYPE ");
        out.print(rootElement);
        if (publicId != null) {
            out.print(" PUBLIC \"");
            out.print(publicId);
            out.print("\" \"");
            out.print(systemId);
            out.print('"');
        } else if (systemId != null) {
            out.print(" SYSTEM \"");
            out.print(systemId);
            out.print('"');
        }
        if (internalSubset != null) {
            out.print(" [");
            out.print(internalSubset);
            out.print(']');
        }
        out.print('>');
        if (lineBreaks) {
            out.println();
        }
    }

    public void startElement(String name) {
        closeStartTag();
        // Only a nested element marks its parent as having children and starts a new line. Depth
        // is the count of open ancestors, so a child of the root is indented two spaces, and the
        // root gets no leading line break.
        if (!elements.isEmpty()) {
            hasChildElements.pop();
            hasChildElements.push(Boolean.TRUE);
            newLine(elements.size());
        }
        out.print('<');
        out.print(name);
        elements.push(name);
        hasChildElements.push(Boolean.FALSE);
        tagOpen = true;
    }

    public void writeAttribute(String name, String value) {
        // A null value returns before the state check, so it never throws, even after the start
        // tag is closed.
        if (value == null) {
            return;
        }
        if (!tagOpen) {
            throw new IllegalStateException("Attribute " + name + " written after the start tag was closed");
        }
        out.print(' ');
        out.print(name);
        out.print("=\"");
        escape(value, true);
        out.print('"');
    }

    public void writeText(String text) {
        closeStartTag();
        if (text != null) {
            escape(text, false);
        }
    }

    public void writeContent(String text) {
        closeStartTag();
        // The start tag was already closed, so an element given only null or empty content ends as
        // <a></a>, not <a/>.
        if (text == null || text.isEmpty()) {
            return;
        }
        // "]]>" cannot appear inside a CDATA section, so the section is split between "]]" and ">"
        out.print("<![CDATA[");
        // For example, a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>, which a parser reads
        // back as a]]>b.
        out.print(text.replace("]]>", "]]]]><![CDATA[>"));
        out.print("]]>");
    }

    public void writeBase64(byte[] bytes) {
        closeStartTag();
        out.print(Base64.getEncoder().encodeToString(bytes));
    }

    public void endElement() {
        String name = elements.pop();
        boolean children = hasChildElements.pop();
        // Nothing was written inside since startElement, so the element self-closes with no line
        // break.
        if (tagOpen) {
            out.print("/>");
            tagOpen = false;
            return;
        }
        if (children) {
            // After the pop, the stack size is this element's own depth, so its end tag lines up
            // with its start tag. An element holding only text keeps its end tag on the same line.
            newLine(elements.size());
        }
        out.print("</");
        out.print(name);
        out.print('>');
    }

    public void endDocument() {
        while (!elements.isEmpty()) {
            endElement();
        }
        if (lineBreaks) {
            out.println();
        }
        out.flush();
    }

    private void closeStartTag() {
        if (tagOpen) {
            out.print('>');
            tagOpen = false;
        }
    }

    private void newLine(int depth) {
        if (lineBreaks) {
            out.println();
            if (indenting) {
                for (int i = 0; i < depth; i++) {
                    out.print("  ");
                }
            }
        }
    }

    /**
     * In attribute mode, quotes become &quot;, and newline, carriage return and tab become
     * character references, because attribute-value normalization would otherwise turn them into
     * spaces. In text they pass through unchanged.
     */
    private void escape(String s, boolean attribute) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    out.print("&amp;");
                    break;
                case '<':
                    out.print("&lt;");
                    break;
                case '>':
                    out.print("&gt;");
                    break;
                case '"':
                    out.print(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                case '\r':
                case '\t':
                    if (attribute) {
                        // The cast gives the decimal code, so a tab becomes &#9;.
                        out.print("&#" + (int) c + ";");
                    } else {
                        out.print(c);
                    }
                    break;
                default:
                    out.print(c);
            }
        }
    }
}
