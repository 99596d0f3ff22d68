package com.xk72.charles.lib.cookies;

/**
 * A cookie name or value holds a character that cookies cannot carry.
 */
public class IllegalCookieValueException extends IllegalArgumentException {
  private final String value;
  private final String reason;

  public IllegalCookieValueException(String value, String reason) {
    // The message reads "reason: value", and both parts are also kept for callers.
    super(reason + ": " + value);
    this.value = value;
    this.reason = reason;
  }

  public String getValue() {
    return value;
  }

  public String getReason() {
    return reason;
  }
}
