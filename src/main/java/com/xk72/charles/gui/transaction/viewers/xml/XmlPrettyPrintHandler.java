/*
 * SAX content and lexical handler that rebuilds the parsed document as indented text in output,
 * with one tab per open element. startTagOpen holds back a start tag's ">" until content arrives,
 * so an element with no content ends as " />". Character data is trimmed and re-indented line by
 * line, while CDATA text is kept as it is between its markers. Comments, CDATA and DTD events
 * arrive only if the handler is also set as the parser's lexical-handler property.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

final class XmlPrettyPrintHandler extends DefaultHandler implements LexicalHandler {
  StringBuffer output = new StringBuffer();
  /**
   * Holds one entry per open element; its size sets the indent. Each entry saves the parent's
   * startTagOpen value and is always FALSE when pushed, because closeStartTag runs first.
   */
  private final Stack<Boolean> tagStack = new Stack<>();
  private boolean startTagOpen;
  /**
   * Set when the last character chunk ended in whitespace, so the next chunk is separated from it
   * by one space.
   */
  private boolean lastCharWhitespace;
  /**
   * Set when the current element received non-blank text; the end tag then stays on the same line
   * as that text.
   */
  private boolean hasText;
  private boolean inDtd = false;
  private boolean inCdata = false;

  private XMLTextViewer owner;

  XmlPrettyPrintHandler(XMLTextViewer viewer) {
  }

  XmlPrettyPrintHandler(XMLTextViewer viewer, byte marker) {
    this(viewer);
  }

  public final void startDocument() throws SAXException {
    super.startDocument();
  }

  public final void endDocument() throws SAXException {
    super.endDocument();
  }

  public final void startElement(String namespaceUri, String localName, String elementName, Attributes attributes) {
    closeStartTag();

    if (output.length() > 0) output.append('\n');
    // The indent is written before the push, so the root gets 0 tabs and its children 1.
    appendIndent();
    tagStack.push(Boolean.FALSE);

    output.append("<").append(elementName);

    for (int i = 0; i < attributes.getLength(); i++)
      output.append(" ").append(attributes.getQName(i)).append("=\"").append(attributes.getValue(i)).append("\"");

    startTagOpen = true;

    lastCharWhitespace = false;
    hasText = false;
  }

  private void appendIndent() {
    for (int i = 0; i < tagStack.size(); i++) output.append('\t');
  }

  /**
   * Copies text, and after each newline writes the current indent and skips whitespace at the
   * start of the next line. At depth 1, "a\n   b" becomes "a\n\tb".
   */
  private void appendText(String text) {
    int idx = 0;
    int lastIdx = 0;

    while ((idx = text.indexOf('\n', lastIdx)) != -1) {
      output.append(text.substring(lastIdx, idx)).append('\n');

      appendIndent();

      lastIdx = idx + 1;

      while ((lastIdx < text.length()) && Character.isWhitespace(text.charAt(lastIdx))) lastIdx++;
    }

    output.append(text.substring(lastIdx));
  }

  public final void endElement(String namespaceUri, String localName, String elementName) {
    // A start tag that is still open means the element had no content, so it closes as a
    // self-closing tag.
    boolean isEmptyElement = startTagOpen;
    // Popping before appendIndent gives the end tag the same indent as its start tag.
    if (!tagStack.isEmpty()) startTagOpen = (tagStack.pop()).booleanValue();

    if (!isEmptyElement) {
      // With no text, the end tag goes on its own line: <a><b /> is followed by a newline and
      // </a>. With text it follows directly, as in <a>hi</a>.
      if (!hasText) {
        output.append('\n');
        appendIndent();
      }

      output.append("</").append(elementName).append(">");
    } else {
      output.append(" />");
    }

    lastCharWhitespace = false;
    hasText = false;
  }

  public final void processingInstruction(String target, String data) {
    if (output.length() > 0) output.append('\n');
    // Null data leaves only the space, giving <?target ?>.
    output.append("<?").append(target).append(" ").append((null != data) ? data : "").append("?>");
  }

  private void closeStartTag() {
    if (startTagOpen) {
      output.append(">");
      startTagOpen = false;
    }
  }

  public final void characters(char[] characters, int start, int length) {
    String data;
    if ((data = new String(characters, start, length)).length() == 0) return;

    closeStartTag();

    // Adds one space when the previous chunk ended in whitespace or this chunk starts with a char
    // of code 32 or below.
    if ((lastCharWhitespace) || (data.charAt(0) <= 32)) output.append(' ');

    if (!inCdata) {
      String text = data.trim();
      appendText(text);

      // Tested on the untrimmed data, so a chunk that is all whitespace still sets the flag.
      lastCharWhitespace = (data.length() > 0) && (data.charAt(data.length() - 1) <= 32);
      // The |= keeps the flag set once any chunk had text, since a parser may split one text run
      // across several calls.
      hasText |= text.length() > 0;
    } else {
      // CDATA is kept untrimmed, though appendText still re-indents the start of each of its
      // lines.
      appendText(data);
      lastCharWhitespace = false;
    }
  }

  /**
   * Ignorable whitespace is dropped because the handler writes its own indentation.
   */
  public final void ignorableWhitespace(char[] characters, int start, int length) {
  }

  public final void comment(char[] characters, int start, int length) {
    // Comments inside the DTD are skipped, because startDTD writes only the DOCTYPE line.
    if (inDtd) return;
    closeStartTag();
    if (output.length() > 0) output.append('\n');
    appendIndent();
    output.append("<!--");
    appendText(new String(characters, start, length));
    output.append("-->");
  }

  public final void endCDATA() {
    output.append("]]>");
    inCdata = false;
    // Clearing hasText puts the parent's end tag on its own line after a CDATA section.
    hasText = false;
  }

  public final void endDTD() {
    inDtd = false;
    hasText = false;
  }

  public final void endEntity(String arg0) {
  }

  public final void startCDATA() {
    closeStartTag();
    if (output.length() > 0) output.append('\n');
    appendIndent();
    output.append("<![CDATA[");
    inCdata = true;
  }

  public final void startDTD(String arg0, String publicId, String systemId) {
    // A system id alone gets the SYSTEM keyword, as in <!DOCTYPE note SYSTEM "note.dtd">; a public
    // id is followed by the system id without it. The internal subset is never written.
    output.append("<!DOCTYPE ").append(arg0);
    if (publicId != null) output.append(" PUBLIC \"").append(publicId).append("\"");
    else if (systemId != null) output.append(" SYSTEM");
    if (systemId != null) output.append(" \"").append(systemId).append("\"");
    output.append(">");

    inDtd = true;
  }

  public final void startEntity(String arg0) {
  }
}
