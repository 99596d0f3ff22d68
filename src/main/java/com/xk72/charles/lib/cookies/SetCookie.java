/*
 * Extends Cookie with the attribute list of a Set-Cookie header. Parsing lets CookieList split the
 * header on ';', takes the first pair as the cookie's name and value, and keeps the remaining
 * pairs in order as attributes. The named accessors read and change those attributes by
 * case-insensitive name. Value attributes such as Domain or Max-Age hold a string, while Secure
 * and HttpOnly are flags stored as pairs with no value. formatSetCookie rebuilds the header with
 * the name pair first and the attributes after it.
 */
package com.xk72.charles.lib.cookies;

import com.app.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

/**
 * SetCookie represents a Set-Cookie cookie together with its attributes.
 */
public final class SetCookie extends Cookie {

  private static String setCookieHeaderName = "Set-Cookie";

  private static final String domainAttr = "Domain";
  private static final String pathAttr = "Path";
  private static final String commentAttr = "Comment";
  private static final String maxAgeAttr = "Max-Age";
  private static final String expiresAttr = "Expires";
  private static final String secureAttr = "Secure";
  private static final String httpOnlyAttr = "HttpOnly";

  private final CookieList attributes;

  /**
   * Creates a new instance of this class.
   */
  private SetCookie(String name, String value) {
    super(name, value);
    attributes = new CookieList();
  }

  /**
   * Creates a new instance of this class.
   */
  public SetCookie(String name, String value, CookieList attributes) {
    super(name,value);
    // The list passed in is stored as it is, so changes the caller later makes to it change this
    // cookie's attributes.
    this.attributes = attributes;
  }

  public static List<SetCookie> parseSetCookieHeaders(Fields headers) {
    List<SetCookie> cookies = new ArrayList<SetCookie>();
    String[] setCookieHeaders;
    if ((setCookieHeaders = headers.getFieldValues(setCookieHeaderName)) != null) {
      for (String setCookieString : setCookieHeaders) {
        cookies.add(parseCookieString(setCookieString));
      }
    }
    return cookies;
  }

  public static SetCookie parseCookieString(String setCookieString) {
    CookieList cookies = CookieList.parseCookieList(setCookieString);
    // parseCookieList always returns at least one pair, so this index exists even for an empty
    // string. For "id=42; Path=/; Secure" the cookie is id=42, and the attributes are Path=/ and
    // Secure with a null value.
    NameValuePair cookie = cookies.get(0);
    cookies.remove(cookie);
    return new SetCookie(cookie.getName(), cookie.getValue(), cookies);
  }

  public static String formatSetCookie(SetCookie setCookie) {
    CookieList cookies = new CookieList();
    cookies.add(new NameValuePair(setCookie.getName(), setCookie.getValue()));
    cookies.addAll(setCookie.attributes);
    return CookieList.toHeaderString(cookies);
  }

  @Override
  public final String toString() {
    return SetCookie.formatSetCookie(this);
  }

  private static SetCookie parseSetCookieValue(String cookieString) {
    return parseCookieString(cookieString);
  }

  // Pass the name for each of the special values (Expires etc.)
  private String getAttribute(String name) {
    // Null means either that the attribute is missing or that it is present without a value, as
    // with "Secure".
    if (this.attributes.isEmpty()) return null;

    NameValuePair nameValuePair;
    if ((nameValuePair = this.attributes.findByName(name)) != null) {
      return nameValuePair.getValue();
    }
    return null;
  }

  private void setAttribute(String name, String value) {
    NameValuePair nameValuePair = this.attributes.findByName(name);
    // A null value removes the attribute
    if (value != null) {
      if (nameValuePair != null) {
        // An existing attribute keeps its place in the list. A new one is added at the end, after
        // any extension attributes.
        nameValuePair.setValue(value);
      }
      else {
        this.attributes.add(new NameValuePair(name, value));
      }
    }
    else  {
      if (nameValuePair != null) {
        this.attributes.remove(nameValuePair);
      }
    }
  }

  private boolean hasAttribute(String name) {
    if (this.attributes.isEmpty()) return false;

    NameValuePair nameValuePair;
    if ((nameValuePair = this.attributes.findByName(name)) != null) {
      return true;
    }
    return false;
  }

  private void setFlag(String name, boolean flag) {
    NameValuePair nameValuePair = this.attributes.findByName(name);
    // A flag is stored with a null value, so formatting writes just its name, as in "; HttpOnly".
    // Turning a flag on also clears any value an existing pair had.
    if (flag) {
      if (nameValuePair != null) {
        nameValuePair.setValue(null);
      }
      else {
        this.attributes.add(new NameValuePair(name, null));
      }
    }
    else {
      if (nameValuePair != null) {
        this.attributes.remove(nameValuePair);
      }
    }
  }

  public final String getDomain() {
    return this.getAttribute(domainAttr);
  }

  public final void setDomain(String domain) {
    this.setAttribute(domainAttr, domain);
  }

  private SetCookie withDomain(String domain) {

    this.setAttribute(domainAttr, domain);
    return this;
  }

  public final String getPath() {
    return this.getAttribute(pathAttr);
  }

  public final void setPath(String path) {
    this.setAttribute(pathAttr, path);
  }

  private SetCookie withPath(String path) {
    this.setAttribute(pathAttr, path);
    return this;
  }

  public final String getComment() {
    return this.getAttribute(commentAttr);
  }

  public final void setComment(String comment) {
    this.setAttribute(commentAttr, comment);
  }

  private SetCookie withComment(String str) {
    this.setAttribute(commentAttr, str);
    return this;
  }

  public final String getMaxAge() {
    return this.getAttribute(maxAgeAttr);
  }

  /**
   * Sets an age in seconds
   */
  public final void setMaxAge(String str) {
    // The string is not checked as a number; only checkValue's rules on ';' and control characters
    // apply.
    this.setAttribute(maxAgeAttr, str);
  }

  private SetCookie withMaxAge(String s) {
    this.setAttribute(maxAgeAttr, s);
    return this;
  }

  public final String getExpires() {
    return this.getAttribute(expiresAttr);
  }

  public final void setExpires(String str) {
    this.setAttribute(expiresAttr, str);
  }

  private SetCookie withExpires(String s) {
    this.setAttribute(expiresAttr, s);
    return this;
  }

  public final boolean isSecure() {
    // Presence alone counts, so "Secure=yes" also reads as secure.
    return this.hasAttribute(secureAttr);
  }

  public final void setSecure(boolean flag) {
    this.setFlag(secureAttr, flag);
  }

  private SetCookie withSecure(boolean b) {
    this.setFlag(secureAttr, b);
    return this;
  }

  public final boolean isHttpOnly() {
    return this.hasAttribute(httpOnlyAttr);
  }

  public final void setHttpOnly(boolean flag) {
    this.setFlag(httpOnlyAttr, flag);
  }

  private SetCookie withHttpOnly(boolean b) {
    this.setFlag(httpOnlyAttr, b);
    return this;
  }

  public final boolean isSessionCookie() {
    // An Expires or Max-Age given without a value reads as null here, so such a cookie still
    // counts as a session cookie.
    return (getMaxAge() == null && getExpires() == null);
  }

  public final CookieList getExtensionAttributes() {
    // Stays null when every attribute is one of the seven named ones, so callers get null rather
    // than an empty list. Matching pairs are shared, not copied.
    CookieList otherAttributes = null;
    for (int i = 0; i < this.attributes.size(); i++) {
      NameValuePair nameValuePair = this.attributes.get(i);
      if (!nameValuePair.getName().equalsIgnoreCase(expiresAttr) &&
          !nameValuePair.getName().equalsIgnoreCase(maxAgeAttr) &&
          !nameValuePair.getName().equalsIgnoreCase(domainAttr) &&
          !nameValuePair.getName().equalsIgnoreCase(pathAttr) &&
          !nameValuePair.getName().equalsIgnoreCase(secureAttr) &&
          !nameValuePair.getName().equalsIgnoreCase(httpOnlyAttr) &&
          !nameValuePair.getName().equalsIgnoreCase(commentAttr)) {
        if (otherAttributes == null) otherAttributes = new CookieList();
        otherAttributes.add(nameValuePair);
      }
    }
    return otherAttributes;
  }
}
