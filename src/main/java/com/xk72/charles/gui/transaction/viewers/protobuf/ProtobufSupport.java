/*
 * Pairs an extension registry wrapper with a message, and offers static HTTP helpers. They tell
 * whether a status and method may carry a body, whether a method sends one, and which port is
 * default for a scheme.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.app.protobuf.ExtensionRegistryWrapper;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;
import com.google.protobuf.Message;

public class ProtobufSupport {
  private ExtensionRegistryWrapper context;
  private Message message;

  public ProtobufSupport(ExtensionRegistryWrapper context, Message message) {
    this.context = context;
    this.message = message;
  }

  public final ExtensionRegistryWrapper getContext() {
    return context;
  }

  public final Message getMessage() {
    return message;
  }

  public ProtobufSupport() {
  }

  /**
   * No body for any 1xx status (101 / 100 is 1), for 204, 205 and 304, or for a HEAD request in
   * any case; e.g. 200 with GET is allowed.
   */
  public static boolean isBodyAllowed(int statusCode, String method) {
    return statusCode != 304
      && statusCode != 204
      && statusCode != 205
      && (statusCode / 100) != 1
      && !"HEAD".equalsIgnoreCase(method);
  }

  public static boolean isBodyMethod(String method) {
    return "POST".equalsIgnoreCase(method)
      || "PUT".equalsIgnoreCase(method);
  }


  /**
   * Case-insensitive: http and ws give 80, https and wss give 443, and any other protocol throws.
   */
  public static int defaultPort(String protocol) throws UnsupportedProtocolException {
    if (protocol.equalsIgnoreCase("http")
      || protocol.equalsIgnoreCase("ws")) {
      return 80;
    } else if (protocol.equalsIgnoreCase("https")
      || protocol.equalsIgnoreCase("wss")) {
      return 443;
    }

    throw new UnsupportedProtocolException(protocol);
  }

  /**
   * An unknown protocol makes defaultPort throw, which becomes false here.
   */
  public static boolean isDefaultPort(int portNumber, String protocol) {
    try {
      return portNumber == defaultPort(protocol);
    } catch (UnsupportedProtocolException e) {
      return false; // if we don't know the protocol, then no port is default
    }
  }

  /**
   * Matching here is case-sensitive, unlike defaultPort, so "HTTP" gives false.
   */
  public static boolean isHttpScheme(String scheme) {
    return "http".equals(scheme) || "ws".equals(scheme);
  }

  public static boolean isHttpsScheme(String scheme) {
    return "https".equals(scheme) || "wss".equals(scheme);
  }
}
