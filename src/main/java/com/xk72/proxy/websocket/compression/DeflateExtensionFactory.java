/*
 * A WebSocketExtension subclass built from an ExtensionToken, adding no behaviour beyond its base
 * class.
 */
package com.xk72.proxy.websocket.compression;

import com.xk72.proxy.websocket.ExtensionToken;
import com.xk72.proxy.websocket.WebSocketExtension;

public final class DeflateExtensionFactory extends WebSocketExtension {
  private ExtensionToken config;

  public DeflateExtensionFactory(ExtensionToken config) {
  }
}
