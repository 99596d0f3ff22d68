/*
 * Proxy listener that, for each received request, forwards the event's toString() text to the
 * context as a status message, skipping it when that text is null.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;

final class RequestStatusListener extends ProxyAdapter {
  private CharlesContext context;
  private CharlesFrame frame;

  RequestStatusListener(CharlesFrame frame, CharlesContext context) {
    super();
    this.context = context;
  }

  public final void receivedRequest(ProxyEvent event) {
    String summary = event.toString();
    if (summary != null) {
      context.status(summary);
    }
  }
}
