/*
 * Static helpers for HTML text: escaping and unescaping special characters, removing tags,
 * converting between line breaks and br tags, and converting colours to and from six-digit hex.
 */
package com.renleto.util;

import java.awt.Color;

public final class HtmlUtils {

  /**
   * Handles one character at a time, so there is no replacement order to get wrong; '/' and the
   * apostrophe become hex character references.
   */
  public static void appendEscapedChar(char c, StringBuilder sb) {
    switch (c) {
      case '&':
        sb.append("&amp;");
        break;
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '"':
        sb.append("&quot;");
        break;
      case '/':
        sb.append("&#x2F;");
        break;
      case '\'':
        sb.append("&#x27;");
        break;
      default:
        sb.append(c);
    }
  }

  /**
   * A null input gives null back; for example "a<b/>" becomes "a&lt;b&#x2F;&gt;".
   */
  public static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      appendEscapedChar(c, sb);
    }
    return sb.toString();
  }

  /**
   * Undoes only the six references escapeHtml emits; any other named or numeric entity is left
   * unchanged.
   */
  public static String unescapeHtml(String s) {
    if (s == null) {
      return null;
    }
    s = Strings.replace(s, "&amp;", "&");
    s = Strings.replace(s, "&lt;", "<");
    s = Strings.replace(s, "&gt;", ">");
    s = Strings.replace(s, "&quot;", "\"");
    s = Strings.replace(s, "&#x27;", "'");
    s = Strings.replace(s, "&#x2F;", "/");
    return s;
  }

  /**
   * Translates any end of line characters to <br /> tags.
   */
  private static String newlinesToBr(String s) {
    // "\r\n" is handled first so a CRLF pair becomes one tag, not two.
    s = Strings.replace(s, "\r\n", "<br />");
    s = Strings.replace(s, "\n", "<br />");
    s = Strings.replace(s, "\r", "<br />");
    return s;
  }

  /**
   * Replaces <br /> tags with End of Line characters.
   */
  private static String brToNewlines(String line) {
    // Matching ignores case, so "<BR>" and "<Br />" also become newlines.
    line = Strings.replaceIgnoreCase(line, "<br />", "\n");
    line = Strings.replaceIgnoreCase(line, "<br/>", "\n");
    line = Strings.replaceIgnoreCase(line, "<br>", "\n");
    return line;
  }

  /**
   * Removes <tag> from a string
   */
  public static String stripTags(String s) {
    StringBuffer sb = new StringBuffer();
    int l, r;
    int start = 0;
    l = s.indexOf('<');
    while (l != -1) {
      r = s.indexOf('>', l + 1);
      if (r == -1) {
        sb.append(s.substring(start, l));
        // Moving start to the end makes the final append add nothing, which is what drops the
        // unclosed tail.
        start = s.length();
        break;
      }
      else {
        sb.append(s.substring(start, l));
        start = r + 1;
      }
      l = s.indexOf('<', start);
    }
    sb.append(s.substring(start));
    return sb.toString();
  }

  /**
   * Creates a hex string for a Colour object
   */
  private static String colorToHex(Color col) {
    // toHexString gives no leading zero, so each part below 16 is padded: red 10 becomes "0a". The
    // result has no '#' and ignores alpha.
    String r = Integer.toHexString(col.getRed());
    String g = Integer.toHexString(col.getGreen());
    String b = Integer.toHexString(col.getBlue());

    StringBuffer sb = new StringBuffer(10);
    if (r.length() < 2) sb.append('0');
    sb.append(r);
    if (g.length() < 2) sb.append('0');
    sb.append(g);
    if (b.length() < 2) sb.append('0');
    sb.append(b);

    return sb.toString();
  }

  /**
   * Creates a color object from a hex string
   */
  private static Color hexToColor(String s) {
    // A leading '#' is optional; the next six characters are read as red, green and blue pairs,
    // anything after them is ignored, and fewer than six throws StringIndexOutOfBoundsException.
    if (s.startsWith("#")) {
      s = s.substring(1);
    }
    int r = com.xk72.charles.repeat.HexParser.parseHexByte(s.substring(0, 2));
    int g = com.xk72.charles.repeat.HexParser.parseHexByte(s.substring(2, 4));
    int b = com.xk72.charles.repeat.HexParser.parseHexByte(s.substring(4, 6));
    return new Color(r, g, b);
  }
}
