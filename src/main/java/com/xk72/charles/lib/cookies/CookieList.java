/*
 * Keeps an ordered list of NameValuePair objects and converts it to and from the text of a cookie
 * header. parseCookieList turns a ';'-separated string into pairs. toHeaderString writes them back
 * joined by "; ", and writes a pair with a null value as its bare name.
 */
package com.xk72.charles.lib.cookies;

import java.util.ArrayList;
import java.util.List;

public final class CookieList {

  private final List<NameValuePair> cookies = new ArrayList<NameValuePair>();

  public final CookieList addAll(CookieList attributes2) {
    // Adds the other list's pair objects themselves, so later changes to a pair show in both
    // lists.
    this.cookies.addAll(attributes2.cookies);
    return this;
  }

  @Override
  public final String toString() {
    return this.cookies.toString();
  }

  public static String toHeaderString(CookieList cookieList) {
    StringBuffer s = new StringBuffer();
    appendCookies(cookieList, s);
    return s.toString();
  }

  public static CookieList parseCookieList(String cookieString) {
    char[] cookieChars = cookieString.toCharArray();
    int inLen = cookieString.length();
    return parseCookieSegments(cookieChars, 0, inLen);
  }

  private static void appendCookies(CookieList cookies, StringBuffer sb) {
    int len = cookies.size();
    for (int i=0; i < len; i++) {
      if (i > 0) sb.append("; ");
      NameValuePair nvp = cookies.get(i);
      nvp.appendTo(sb);
    }
  }

  // Splits the characters on ';' into name=value pairs, always starting from the first character
  private static CookieList parseCookieSegments(char[] inChars, int offset, int inLen) {
    CookieList cookies = new CookieList();

    // Adds one pair for each segment that ends in ';'.
    for (int i = 0, start = 0; i < inLen; i++) {
      if (inChars[i] == ';') {
        NameValuePair cookie = NameValuePair.parsePair(inChars, start, i);
        cookies.add(cookie);
        start = i+1;
      }
    }

    // Finds where the text after the last ';' starts. That tail is always added, so "a=1;" yields
    // a=1 plus a pair with an empty name and a null value, and an empty string yields one such
    // pair.
    int start = 0;
    for (int i = 0; i < inLen; i++) {
      if (inChars[i] == ';') {
        start = i+1;
      }
    }

    NameValuePair cookie = NameValuePair.parsePair(inChars, start, inLen);
    cookies.add(cookie);
    return cookies;
  }

  public final List<NameValuePair> getCookies() {
    // Returns the backing list, so edits made through it change this object.
    return cookies;
  }

  public final void add(NameValuePair nvp) {
    cookies.add(nvp);
  }

  public final NameValuePair findByName(String s) {
    for (NameValuePair nameValuePair: cookies) {
      // The reference test lets a null argument match a pair whose name is null. Otherwise names
      // compare case-insensitively, and the first match wins.
      if (nameValuePair.getName() == s)
        return nameValuePair;
      else if (nameValuePair.getName() != null && nameValuePair.getName().equalsIgnoreCase(s))
        return nameValuePair;
    }
    return null;
  }

  public final boolean remove(NameValuePair nameValuePair) {
    return this.cookies.remove(nameValuePair);
  }

  public final boolean isEmpty() {
    return this.cookies.isEmpty();
  }

  public final int size() {
    return this.cookies.size();
  }

  public final NameValuePair get(int i) {
    return this.cookies.get(i);
  }
}
