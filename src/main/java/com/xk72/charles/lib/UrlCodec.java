package com.xk72.charles.lib;

import com.renleto.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL en/decoding utilities. The main difference between these
 * and their std lib equivalents is that the std lib encoding
 * functions encode space to "+", whereas these encode space to
 * "%20".
 */
public final class UrlCodec {

  /**
   * URLEncoder writes a space as '+' and a literal plus as "%2B", so swapping every '+' afterwards
   * changes only spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
   */
  public static String encodeUriComponent(String string) {
    try {
      return Strings.replace( URLEncoder.encode( string, "UTF-8" ), "+", "%20" );
    }
    catch ( UnsupportedEncodingException e ) { /* won't happen with UTF-8 */ throw new RuntimeException( e.getMessage() ); }
    catch (NoSuchMethodError e) {
      // Fall back to the std library implementation
      return URLEncoder.encode(string);
    }
  }

  /**
   * A null or unsupported charset falls back to encodeUriComponent instead of throwing.
   */
  public static String encodeUriComponentWithCharset(final String string, final String charset) {
    if (charset != null) {
      try {
        return Strings.replace( URLEncoder.encode(string, charset), "+", "%20" );
      }
      catch ( UnsupportedEncodingException e ) { return encodeUriComponent(string); }
      catch (NoSuchMethodError e) {
        // Fall back to the std library implementation
        return URLEncoder.encode(string);
      }
    }
    return encodeUriComponent(string);
  }

  public static String decodeUriComponent(String string) {
    try {
      return decodeUnicodeEscapes(string, "UTF-8");
    }
    catch ( UnsupportedEncodingException e ) { /* won't happen with UTF-8 */ throw new RuntimeException( e.getMessage() ); }
    catch (NoSuchMethodError e) {
      // Fall back to the std library implementation
      return URLDecoder.decode(string);
    }
  }

  /**
   * Same fallbacks as the encoder: a null or unsupported charset goes to decodeUriComponent.
   */
  public static String decodeUriComponentWithCharset(String string, String charset) {
    if (charset != null) {
      try {
        return decodeUnicodeEscapes(string, charset);
      }
      catch ( UnsupportedEncodingException e ) { return decodeUriComponent(string); }
      catch (NoSuchMethodError e) {
        // Fall back to the std library implementation
        return URLDecoder.decode(string);
      }
    }
    return decodeUriComponent(string);
  }

  /**
   * Rewrites each %uXXXX escape as the percent-encoded bytes of that char in the charset, then
   * URL-decodes the whole string, so '+' also becomes a space. With UTF-8, "%u00E9" becomes
   * "%C3%A9" and then "é". Exactly four hex digits must follow "%u".
   */
  public static String decodeUnicodeEscapes(String string, String charset) throws UnsupportedEncodingException {

    // sometimes we have %uABCD - java doesn't decode these

    // check if its even there
    int index;
    if ((index = string.indexOf("%u")) != -1) {
      char c;
      int len = string.length();
      StringBuffer outStr = new StringBuffer(string.length());
      char[] chars = new char[1];
      int start = 0;
      while (index != -1) {
        // add the current chars
        outStr.append(string.substring(start, index));
        // convert the %uABCD stuff
        // make sure we have enough chars to convert
        if (index+6 > len)
          throw new IllegalArgumentException("Truncated unicode escape: " + string.substring(index));
        try {
          // parse the number
          chars[0] = (char)Integer.parseInt(string.substring(index+2, index+6), 16);
          // An unknown charset throws UnsupportedEncodingException here, before anything is
          // decoded.
          byte[] bytes = (new String(chars)).getBytes(charset);
          for (byte b : bytes) {
            outStr.append('%');
            // The byte is signed, so the mask drops sign bits after the shift. forDigit gives
            // lowercase, which the next line uppercases: 0xC3 gives 0xC, then 'c', then 'C'.
            c = Character.forDigit((b >> 4) & 0x0F,16);
            c = (c  < 'a')||(c   > 'z') ? (char) c  : (char) (c - ('a' - 'A'));
            outStr.append(c);
            c = Character.forDigit(b & 0x0F,16);
            c = (c  < 'a')||(c   > 'z') ? (char) c  : (char) (c - ('a' - 'A'));
            outStr.append(c);
          }
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Invalid unicode escape: " + string.substring(index+2, index+6));
        }
        // Resume after "%u" and its four digits.
        start = index+6;
        // next %u
        index = string.indexOf("%u", index+1);
      }
      // remaining chars
      outStr.append(string.substring(start));
      string = URLDecoder.decode(outStr.toString(), charset);
    } else {
      string = URLDecoder.decode(string, charset);
    }
    return string;
  }
}
