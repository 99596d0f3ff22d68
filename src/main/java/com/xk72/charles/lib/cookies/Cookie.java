/*
 * Holds one cookie name and value, validating each whenever it is set, and converts between Cookie
 * request headers and lists of these objects. Parsing reads every Cookie field value, lets
 * CookieList split it on ';', and copies each pair into a new Cookie. Formatting runs the other
 * way and joins the pairs with "; ". The static checkValue is also called by NameValuePair, so
 * both classes accept the same characters.
 */
package com.xk72.charles.lib.cookies;

import com.app.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

public class Cookie {

  private static String cookieHeaderName = "Cookie";

  private String name;

  private String value;

  public Cookie(String name2, String value2) {
    setName(name2);
    setValue(value2);
  }

  /**
   * Null always passes. A name may not contain '=', and neither a name nor a value may contain ';'
   * or an ISO control character. So checking "a=b" as a name fails at position 1, while checking
   * it as a value passes.
   */
  public static void checkValue(String value2, boolean cookieName) {

    if (value2 == null) return;

    // If we are checking for a name then we can't allow equals chars
    // If we are checking for a value then we can allow equals chars
    for (int i = 0; i < value2.length(); i++) {
      char c = value2.charAt(i);
      if (cookieName && c == '=') throw new IllegalCookieValueException(value2, "Value contains an equals at position "+i);
      if (c == ';') throw new IllegalCookieValueException(value2, "Value contains a semi-colon at position "+i);
      // Disallow CTL characters altogether
      if (Character.isISOControl(c)) throw new IllegalCookieValueException(value2, "Value contains a CTL char at position "+i);
    }
  }

  public static List<Cookie> parseCookieHeaders(Fields headers) {

    List<Cookie> cookies = new ArrayList<Cookie>();
    String[] cookieHeaders;

    // When getFieldValues finds no Cookie field and returns null, an empty list is returned rather
    // than null.
    if ((cookieHeaders = headers.getFieldValues(cookieHeaderName)) != null) {
      for (String cookieString: cookieHeaders) {
        List<Cookie> cookieList = parseCookieString(cookieString);
        cookies.addAll(cookieList);
      }
    }
    return cookies;
  }

  private static List<Cookie> parseCookieString(String cookieString) {
    CookieList cookies = CookieList.parseCookieList(cookieString);
    List<Cookie> cookies2 = new ArrayList<Cookie>();
    for (int i=0, count=cookies.size(); i < count; i++) {
      NameValuePair nameValuePair = cookies.get(i);
      // Each pair is checked again here by the Cookie constructor through setName and setValue.
      cookies2.add(new Cookie(nameValuePair.getName(), nameValuePair.getValue()));
    }
    return cookies2;
  }

  public static String formatCookies(List<Cookie> cookies) {
    CookieList cookies2 = new CookieList();
    for (Cookie cookie : cookies) {
      cookies2.add(new NameValuePair(cookie.name, cookie.value));
    }
    return CookieList.toHeaderString(cookies2);
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name2) {
    checkValue(name2, true);
    name = name2;
  }

  public final String getValue() {
    return value;
  }

  public final void setValue(String value2) {
    checkValue(value2, false);
    value = value2;
  }

  @Override
  public String toString() {
    // Only the name is shown; the value is left out.
    return this.name;
  }
}
