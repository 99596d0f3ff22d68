package com.xk72.charles.lib;

import com.app.proxy.Fields;
import com.renleto.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;

import javax.activation.MimetypesFileTypeMap;

/**
 * Utility for detecting content types and charsets, and for decoding and encoding bodies.
 */
public class BodyDecoder {

  /**
   * Fallback charset for decoding and encoding when none is given or the named one is unknown.
   */
  private static final String LATIN1_CHARSET = "ISO-8859-1";

  private static String XML_TYPE = "application/xml";
  private static String HTML_TYPE = "text/html";
  private static String TEXT_XML_TYPE = "text/xml";
  private static String PLAIN_TEXT_TYPE = "text/plain";
  private static String OCTET_STREAM_TYPE = "application/octet-stream";
  private static String JSON_TEXT_TYPE = "text/json";
  private static MimetypesFileTypeMap MIME_TYPES = new MimetypesFileTypeMap(BodyDecoder.class.getResourceAsStream("/META-INF/charles.mime.types"));

  /**
   * Is the given mime type XML or not?
   */
  public static boolean isXml(final String mimeType) {
    // Any type containing "/xml" or "+xml" counts, such as "image/svg+xml" or
    // "application/atom+xml".
    if (mimeType != null && (mimeType.equals(TEXT_XML_TYPE) || mimeType.equals(XML_TYPE) || mimeType.indexOf("/xml") != -1 || mimeType.indexOf("+xml") != -1)) {
      return true;
    }
    return false;
  }

  /**
   * Is this mime type known to be JSON?
   */
  public static boolean isJson(final String mimeType) {
    if (mimeType != null && (mimeType.equals(JSON_TEXT_TYPE) || mimeType.equals("application/json") || mimeType.equals("application/x-json") || mimeType.startsWith("application/json+"))) {
      return true;
    }
    return false;
  }

  /**
   * Is this mime type JavaScript?
   */
  public static boolean isJavaScript(final String mimeType) {
    if (isJson(mimeType)) {
      return true;
    }

    if (mimeType != null && (mimeType.equals("application/x-javascript") || mimeType.equals("application/javascript") || mimeType.equals("text/javascript"))) {
      return true;
    }
    return false;
  }

  /**
   * Is this a type that contains text or not?
   */
  public static boolean isTextual(final String mimeType) {
    if (mimeType == null) {
      return false;
    }

    if (mimeType.startsWith("text/")) {
      return true;
    }

    // Form bodies are shown as text even though they carry no text/ prefix.
    if (mimeType.equals("multipart/form-data")) {
      return true;
    }

    if (isXml(mimeType)) {
      return true;
    }

    if (isJavaScript(mimeType)) {
      return true;
    }
    return false;
  }

  /**
   * Is this type definitely a binary type?
   */
  public static boolean isBinary(final String mimeType) {
    if (mimeType == null) {
      return false;
    }

    if (mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType.startsWith("audio/") || mimeType.startsWith("font/")) {
      return true;
    }

    if (mimeType.startsWith("application/x-shockwave-flash")) {
      return true;
    }

    if (mimeType.startsWith("application/x-gzip") || mimeType.startsWith("application/zip") || mimeType.startsWith("application/x-apple-diskimage")) {
      return true;
    }

    return false;
  }

  /**
   * Return the HTTP "Content-Type" header.
   */
  public static String getContentType(final Fields header) {
    return getContentTypeOrDefault(header, null);
  }

  /**
   * Return the HTTP "Content-Type" header, or the default value if there is no header.
   */
  public static String getContentTypeOrDefault(final Fields header, final String defaultValue) {
    if (header == null) {
      return defaultValue;
    }
    return header.getField("Content-Type");
  }

  private static String stripParameters(final String contentType) {
    if (contentType == null) {
      return null;
    }

    // Drops everything from the first ';'. For example, "text/html; charset=UTF-8" becomes
    // "text/html".
    final int scIndex = contentType.indexOf(";");
    if (scIndex != -1) {
      return contentType.substring(0, scIndex).trim();
    }

    return contentType.trim();
  }

  public static String getMimeType(final Fields header) {
    return stripParameters(getContentTypeOrDefault(header, null));
  }

  /**
   * Where the header has no MIME type or only a generic one (octet stream or plain text), and headerOnly is false,
   * the MIME type is looked up from the file name instead.
   */
  public static String resolveContentType(final Fields header, final boolean headerOnly, final String file) {
    final String contentType = stripParameters(getContentTypeOrDefault(header, null));
    // Plain text and octet-stream are treated as unhelpful, so a file name may override them.
    if (contentType != null && !isGenericType(contentType)) {
      return contentType;
    }

    if (!headerOnly && file != null) {
      final String fromMimeTypeMap = MIME_TYPES.getContentType(file);
      // The map answers octet-stream for names it does not know. In that case the header's generic
      // type is kept rather than being replaced by another generic one.
      if (fromMimeTypeMap.equals(OCTET_STREAM_TYPE) && contentType != null) {
        return contentType;
      }
      return fromMimeTypeMap;
    }

    return contentType;
  }

  private static boolean isGenericType(final String contentType) {
    if (contentType != null && (contentType.equals(OCTET_STREAM_TYPE) || contentType.equals(PLAIN_TEXT_TYPE))) {
      return true;
    }
    return false;
  }

  /**
   * Extract and cleanup the charset specified in the given HTTP "Content-Type" header value. Note that this method
   * finds only true "charset=" settings. If you want to try other formats for specifying charsets, use
   * detectCharset().
   *
   * @param contentType The "Content-Type" header value
   * @return The charset name string, or null if none found
   */
  public static String extractCharset(final String contentType) {
    if (contentType == null) return null;

    // The lazy group stops at the first ';' or at the end, trimming spaces. For example,
    // "text/html; charset = \"UTF-8\" ; x=y" captures "\"UTF-8\"", and the quotes are stripped
    // below.
    final Matcher m = Patterns.compile(";\\s*charset\\s*=\\s*(.*?)\\s*(;|$)").matcher(contentType);
    if (m.find()) {
      String charset = m.group(1);

      // Handle quoted 'charset="foo"' declarations
      if (charset.startsWith("\"") && charset.endsWith("\"")) {
        charset = charset.substring(1, charset.length() - 1);
      }
      return charset;
    }
    return null;
  }

  /**
   * Determine the charset named in a "Content-Type" header, or return the default.
   *
   * @param contentType The "Content-Type" header value.
   * @param defaultCharset The default charset to return if no "charset=" found in the contentType.
   */
  public static String charsetOrDefault(final String contentType, final String defaultCharset) {
    final String charset = extractCharset(contentType);
    if (charset != null) {
      return charset;
    }
    return defaultCharset;
  }

  /**
   * Extract the "charset=" value from the "Content-Type" header.
   *
   * @param header The Http header to examine.
   * @return The charset name or null if none found
   */
  public static String getHeaderCharset(final Fields header) {
    return extractCharset(getContentTypeOrDefault(header, null));
  }

  /**
   * Detect the charset.
   */
  public static String detectCharset(final Fields header, final byte[] bytes) {
    final String contentType = getContentTypeOrDefault(header, null);
    return detectCharsetFromBytes(contentType, bytes);
  }

  private static String detectCharsetFromBytes(final String contentType, final byte[] bytes) {
    String charset = extractCharset(contentType);
    if (charset != null) {
      return charset;
    }

    // Byte order marks are checked only when the header names no charset, and only on bodies of at
    // least four bytes.
    if (bytes.length >= 4) {
      // UTF-32LE (FF FE 00 00) must be tested before UTF-16LE (FF FE), or every UTF-32LE body
      // would match the shorter mark.
      if (bytes[0] == 0x00 && bytes[1] == 0x00 && bytes[2] == (byte) 0xfe && bytes[3] == (byte) 0xff) {
        return "UTF-32BE";
      } else if (bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe && bytes[2] == 0x00 && bytes[3] == 0x00) {
        return "UTF-32LE";
      } else if (bytes[0] == (byte) 0xef && bytes[1] == (byte) 0xbb && bytes[2] == (byte) 0xbf) {
        return "UTF-8";
      } else if (bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff) {
        return "UTF-16BE";
      } else if (bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe) {
        return "UTF-16LE";
      }
    }

    final String mimeType = stripParameters(contentType);

    if (HTML_TYPE.equals(mimeType)) {
      // The body is lowercased so that "<META" and "Content-Type" match. The charset returned is
      // therefore lowercase too.
      String ss = new String(bytes).toLowerCase();
      int index = ss.indexOf("<meta");
      while (index != -1) {
        final int endMeta = ss.indexOf(">", index);
        if (endMeta != -1) {
          final String meta = ss.substring(index, endMeta);
          if (meta.indexOf("content-type") != -1) {
            final int charsetIndex = meta.indexOf("charset=");
            if (charsetIndex != -1) {
              // 8 is the length of "charset=". The name runs until the first character outside
              // a-z, 0-9, '-', '.', ':', '_', so a closing quote or ';' ends it.
              int pos = charsetIndex + 8;
              final StringBuffer charsetBuf = new StringBuffer();
              char charsetChar = pos < meta.length() ? meta.charAt(pos++) : ' ';
              while ((charsetChar >= 'a' && charsetChar <= 'z') || (charsetChar >= '0' && charsetChar <= '9') || charsetChar == '-' || charsetChar == '.' || charsetChar == ':' || charsetChar == '_') {
                charsetBuf.append(charsetChar);
                charsetChar = pos < meta.length() ? meta.charAt(pos++) : ' ';
              }
              if (charsetBuf.length() > 0) {
                return charsetBuf.toString();
              }
            }
          }
        }

        // Searches again from just past the current tag, so every meta tag is tried in order until
        // one yields a charset.
        index = ss.indexOf("<meta", index + 1);
      }
    } else if (isXml(mimeType)) {
      final String ss = new String(bytes).toLowerCase();
      final int pi = ss.indexOf("<?xml");
      if (pi != -1) {
        final int endpi = ss.indexOf(">", pi);
        if (endpi != -1) {
          final String pi2 = ss.substring(pi, endpi);
          final int encodingIndex = pi2.indexOf("encoding=\"");
          if (encodingIndex != -1) {
            final int encodingEndIndex = pi2.indexOf("\"", encodingIndex + 10);
            if (encodingEndIndex != -1) {
              // 10 is the length of 'encoding="'. The value ends at the next quote. Because the
              // text was lowercased, the name comes back lowercase.
              final String encoding = pi2.substring(encodingIndex + 10, encodingEndIndex);
              return encoding;
            }
          }
        }
      }
    }

    // Textual types with no declared charset default to UTF-8. Non-textual types with no declared
    // charset give null.
    if (isTextual(mimeType)) {
      return "UTF-8";
    }

    return null;
  }

  /**
   * Decode a Java String from a byte array. The charset encoding to use is determined by calling
   * BodyDecoder.detectCharset() on the given Fields and bytes.
   */
  public static String decodeText(Fields header, byte[] bytes) {
    return decodeTextRange(header, bytes, 0, bytes.length);
  }

  /**
   * Decode a Java String from a byte array. The charset encoding to use is determined by calling
   * BodyDecoder.detectCharset() on the given Fields and bytes.
   */
  public static String decodeTextRange(Fields header, byte[] bytes, int offset, int len) {
    // With no header, no charset detection runs and the bytes decode as Latin-1.
    return decodeWithCharsetRange(header != null ? detectCharset(header, bytes) : null, bytes, offset, len);
  }

  /**
   * Encode a String as bytes. The charset encoding to use is determined by getHeaderCharset() on the given Fields.
   */
  private static byte[] encodeText(Fields header, String text) {
    return encodeWithCharset(header != null ? getHeaderCharset(header) : null, text);
  }

  /**
   * @param charset may be null
   */
  public static String decodeWithCharset(String charset, byte[] bytes) {
    return decodeWithCharsetRange(charset, bytes, 0, bytes.length);
  }

  /**
   * @param charset may be null
   */
  public static String decodeWithCharsetRange(String charset, byte[] bytes, int offset, int len) {
    Charset cs = null;
    try {
      if (charset != null) {
        // Unknown or malformed names fall back to Latin-1 instead of failing. Latin-1 maps every
        // byte to a character, so decoding always yields a string.
        cs = Charset.forName(charset);
      } else {
        cs = Charset.forName(LATIN1_CHARSET);
      }
    } catch (final UnsupportedCharsetException e) {
      cs = Charset.forName(LATIN1_CHARSET);
    } catch (final IllegalCharsetNameException e) {
      cs = Charset.forName(LATIN1_CHARSET);
    }

    final String s = cs.decode(ByteBuffer.wrap(bytes, offset, len)).toString();

    // Strip a leading byte order mark from UTF text
    if (charset != null && charset.toUpperCase().startsWith("UTF") && s.length() > 0 && s.charAt(0) == 0xfeff) {
      return s.substring(1);
    }
    return s;
  }

  /**
   * @param charset may be null
   */
  public static byte[] encodeWithCharset(String charset, String text) {
    try {
      if (charset != null) {
        return text.getBytes(charset);
      } else {
        return text.getBytes(LATIN1_CHARSET);
      }
    } catch (final UnsupportedEncodingException e) {
      // If the named encoding is unsupported, the platform default charset is used.
      return text.getBytes();
    }
  }
}
