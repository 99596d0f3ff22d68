/*
 * Binds the proxy listener to the single session passed at construction, which every callback then
 * uses.
 */
package com.xk72.charles.model;

public final class SessionProxyListener extends ModelProxyListener {

  private final Session session;

  public SessionProxyListener(Session session) {
    this.session = session;
  }

  protected final Session getSession() {
    return session;
  }

}
