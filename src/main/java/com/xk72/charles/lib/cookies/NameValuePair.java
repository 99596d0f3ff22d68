/*
 * Holds a cookie or attribute name with an optional value, both checked through Cookie.checkValue,
 * and builds one from a slice of a char array.
 */
package com.xk72.charles.lib.cookies;

/**
 * A name=value pair; CookieList matches names case-insensitively.
 */
public final class NameValuePair {

  private String name;
  private String value;

  public NameValuePair() {

  }

  public NameValuePair(String name2, String value2) {
    Cookie.checkValue(name2, true);
    this.name = name2;
    this.setValue(value2);
  }

  @Override
  public final String toString() {
    // Unlike appendTo, a missing value prints here as "name=null".
    return this.name + "=" + this.value;
  }

  public final void appendTo(StringBuffer sb) {
    sb.append(this.name);
    if (this.value != null) {
      sb.append('=');
      sb.append(this.value);
    }
  }

  public final String getName() {
    return this.name;
  }

  private void setName(String name2) {
    Cookie.checkValue(name2, true);
    this.name = name2;
  }

  public final String getValue() {
    return this.value;
  }

  public final void setValue(String value2) {
    Cookie.checkValue(value2, false);
    this.value = value2;
  }

  /**
   * Reads chars from offset up to but not including i, splits at the first '=', and trims both
   * sides. " Path=/x " gives name "Path" and value "/x", and "Secure" gives a null value. "a=b=c"
   * gives the value "b=c", which checkValue allows.
   */
  public static NameValuePair parsePair(char[] inChars, int offset, int i) {
    String name2 = null;
    String value2 = null;
    int j;

    for (j = offset; j < i; j++) {
      char c = inChars[j];
      if (c == '=') {
        name2 = new String(inChars, offset, j-offset).trim();
        break;
      }
    }

    if (name2 == null) {
      name2 = new String(inChars, offset, i-offset).trim();
    }
    else {
      value2 = new String(inChars, j+1, i-(j+1)).trim();
    }

    return new NameValuePair(name2, value2);
  }
}
