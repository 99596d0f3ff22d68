/*
 * Opens a URI with 10-second connect and read timeouts, adding If-Modified-Since and If-None-Match
 * when given, and returns the connection with a status code.
 */
package com.renleto.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

public final class HttpResourceFetcher implements ResourceFetcher {
  private static final int connectTimeoutMillis = 10000;
  private static final int readTimeoutMillis = 10000;

  @Override
  public final ConnectionWrapper fetch(URI url, long ifModifiedSince, String eTag) throws IOException {
    URLConnection connection = url.toURL().openConnection();
    connection.setConnectTimeout(connectTimeoutMillis);
    connection.setReadTimeout(readTimeoutMillis);
    connection.setDoInput(true);
    connection.setDoOutput(false);
    // Zero or a negative time means no date condition is sent.
    if (ifModifiedSince > 0) {
      connection.setIfModifiedSince(ifModifiedSince);
    }
    if (eTag != null) {
      connection.setRequestProperty("If-None-Match", eTag);
    }
    connection.connect();
    int response;
    // Connections that are not HTTP have no status line, so one is made up below.
    if (connection instanceof HttpURLConnection) {
      response = ((HttpURLConnection) connection).getResponseCode();
    }
    else {
      // 304 is reported only when the resource's last-modified time equals the given time exactly;
      // the ETag plays no part here.
      if (ifModifiedSince > 0 && ifModifiedSince == connection.getLastModified()) {
        response = 304;
      }
      else {
        response = 200;
      }
    }
    return new ConnectionWrapper(connection, response, (byte) 0);
  }
}
