/*
 * Exposes a cookie's HttpOnly flag as a boolean property row. Edits must arrive as a Boolean,
 * which is cast and passed to setHttpOnly.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.SetCookie;

final class HttpOnlyCookieNode extends CookieProperty {
  private CookieTableModel parentModel;

  HttpOnlyCookieNode(CookieTableModel parentModel, SetCookie cookie, String name) {
    super(parentModel, cookie, name);
  }

  @Override
  public Object getValue() {
    return cookie.isHttpOnly();
  }

  @Override
  public void setValue(Object value) {
    cookie.setHttpOnly((Boolean) value);
  }
}
