/*
 * Exposes a cookie's comment as an editable property row: a missing comment reads as an empty
 * string, and an edit that is null or empty passes null to setComment.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.SetCookie;

final class CommentCookieNode extends CookieProperty {
  private CookieTableModel parentModel;

  CommentCookieNode(CookieTableModel parentModel, SetCookie cookie, String name) {
    super(parentModel, cookie, name);
    this.parentModel = parentModel;
  }

  @Override
  public Object getValue() {
    String s = cookie.getComment();
    return (s == null) ? "" : s; //$NON-NLS-1$
  }

  @Override
  public void setValue(Object value) {
    String s = (String) value;
    if (s == null || s.isEmpty()) {
      s = null;
    }
    cookie.setComment(s);
  }
}
