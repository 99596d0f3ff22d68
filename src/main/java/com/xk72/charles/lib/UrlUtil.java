/*
 * Builds URL objects through a handler that never opens connections, so URLs of any scheme can be
 * parsed. Also finds the default port for a URL's scheme.
 */
package com.xk72.charles.lib;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import lombok.SneakyThrows;

public final class UrlUtil {
  private static final URLStreamHandler DUMMY_HANDLER = new DummyHandler();

  /**
   * Parses a URL using a dummy stream handler.
   */
  public static URL parseUrl(String urlString) throws MalformedURLException {
    // Passing an explicit handler means the URL constructor needs no handler registered for the
    // scheme.
    URL url = new URL(null, urlString, DUMMY_HANDLER);
    return url;
  }

  public static URL newUrl(String scheme, String authority, int port, String path) throws MalformedURLException {
    URL url = new URL(scheme, authority, port, path, DUMMY_HANDLER);
    return url;
  }

  /**
   * A relative URI is rejected with IllegalArgumentException. SneakyThrows lets the
   * MalformedURLException from parseUrl escape without being declared.
   */
  @SneakyThrows
  public static URL toUrl(URI uri) {
    if (!uri.isAbsolute()) {
      throw new IllegalArgumentException("URI is not absolute");
    }

    return UrlUtil.parseUrl(uri.toString());
  }

  /**
   * Returns the scheme's default port, not a port written in the URL. ProtobufSupport.defaultPort
   * is tried first; if it rejects the protocol, the URL's own default port is used, and -1 is
   * returned if that call is unsupported.
   */
  public static int getPort(URL url) {
    try {
      return ProtobufSupport.defaultPort(url.getProtocol());
    } catch (UnsupportedProtocolException e) {
      try {
        return url.getDefaultPort();
      } catch (UnsupportedOperationException e1) {
        return -1;
      }
    }
  }

  /**
   * Lets URLs of any scheme be parsed; they are never opened through it.
   */
  private static final class DummyHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) {
      throw new UnsupportedOperationException("Cannot open " + u);
    }
  }
}
