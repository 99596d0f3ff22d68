/*
 * HPACK-encodes a header field set into one header block, using a single com.twitter.hpack Encoder
 * whose dynamic table lasts across calls, so blocks must be encoded in the order they are sent.
 * For HTTP/1 fields, the first line is first turned into the status, method, scheme, authority and
 * path entries named in HeaderEntry, and cookies are split into separate entries. Every field is
 * then lowercased and emitted, except hop-by-hop headers and any Host or Cookie already carried.
 * setMaxTableSize encodes a table size change, which is written at the start of the next block.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.Encoder;
import com.xk72.charles.lib.UrlUtil;
import com.app.proxy.Fields;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpRequestLine;
import com.xk72.proxy.http.HttpStatusLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

public final class HeaderBlockEncoder {
  private static int DEFAULT_TABLE_SIZE = 4096;

  private final Encoder encoder = new Encoder(DEFAULT_TABLE_SIZE);
  /**
   * Holds an encoded dynamic table size update until the next encodeHeaders call writes it at the
   * front of the block; null means none is pending.
   */
  private byte[] pendingTableUpdate = null;

  /**
   * Buffers the size update rather than writing it anywhere, because it must lead a header block.
   * Calling this twice before encoding keeps only the latest bytes.
   */
  public final void setMaxTableSize(int maxTableSize) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      encoder.setMaxHeaderTableSize(out, maxTableSize);
      pendingTableUpdate = out.toByteArray();
    } catch (IOException e) {
      // don't care
    }
  }

  public final byte[] encodeHeaders(Fields fields) {
    try {
      ByteArrayOutputStream encodedHeaders = new ByteArrayOutputStream();
      // Written once and then cleared, so later blocks don't repeat it.
      if (pendingTableUpdate != null) {
        encodedHeaders.write(pendingTableUpdate);
        pendingTableUpdate = null;
      }
      boolean hostEncoded0 = false;
      boolean cookiesEncoded = false;
      // Only HttpFields that are not Http2Fields have their first line translated; Http2Fields go
      // straight to the field loop below.
      if (!(fields instanceof Http2Fields) && fields instanceof HttpFields) {
        try {
          String firstLine0;
          if ((firstLine0 = ((HttpFields) fields).getFirstLine()) != null) {
            // A first line starting with HTTP is parsed as a status line, and its code is encoded
            // as a decimal string; a negative code is rejected. Any other first line is parsed as
            // a request line.
            if (firstLine0.startsWith("HTTP")) {
              HttpStatusLine statusLine = new HttpStatusLine(firstLine0);
              int statusCode0;
              if ((statusCode0 = statusLine.getStatusCode()) >= 0) {
                String codeString = String.valueOf(statusCode0);
                encoder.encodeHeader(encodedHeaders, HeaderEntry.STATUS_NAME, codeString.getBytes(HeaderEntry.CHARSET), false);
              } else {
                throw new IllegalStateException();
              }
            } else {
              HttpRequestLine requestLine = new HttpRequestLine(firstLine0);
              encoder.encodeHeader(encodedHeaders, HeaderEntry.METHOD_NAME, requestLine.getMethod().getBytes(HeaderEntry.CHARSET), false);
              String uri;
              // An asterisk-form target, as used by OPTIONS *, gets scheme https and path * with
              // no authority entry.
              if ((uri = requestLine.getUri()).equals("*")) {
                encoder.encodeHeader(encodedHeaders, HeaderEntry.SCHEME_NAME, "https".getBytes(HeaderEntry.CHARSET), false);
                encoder.encodeHeader(encodedHeaders, HeaderEntry.PATH_NAME, "*".getBytes(HeaderEntry.CHARSET), false);
              } else if (uri.startsWith("/")) {
                encoder.encodeHeader(encodedHeaders, HeaderEntry.SCHEME_NAME, "https".getBytes(HeaderEntry.CHARSET), false);
                String hostFieldValue;
                if ((hostFieldValue = fields.getField("Host")) != null) {
                  hostEncoded0 = true;
                  encoder.encodeHeader(encodedHeaders, HeaderEntry.AUTHORITY_NAME, hostFieldValue.getBytes(HeaderEntry.CHARSET), false);
                }
                encoder.encodeHeader(encodedHeaders, HeaderEntry.PATH_NAME, uri.getBytes(HeaderEntry.CHARSET), false);
              } else {
                URL url = UrlUtil.parseUrl(uri);
                encoder.encodeHeader(encodedHeaders, HeaderEntry.SCHEME_NAME, url.getProtocol().getBytes(HeaderEntry.CHARSET), false);
                encoder.encodeHeader(encodedHeaders, HeaderEntry.AUTHORITY_NAME, url.getAuthority().getBytes(HeaderEntry.CHARSET), false);
                encoder.encodeHeader(encodedHeaders, HeaderEntry.PATH_NAME, url.getFile().getBytes(HeaderEntry.CHARSET), false);
              }
              String cookies;
              // Each cookie becomes its own entry, split on ';' and trimmed, so "a=1; b=2" gives
              // a=1 and b=2; the original Cookie fields are then skipped in the loop.
              if ((cookies = fields.getCookies()) != null) {
                cookiesEncoded = true;
                String[] eachCookie;
                int eachCookie_length = (eachCookie = cookies.split(";")).length;
                for (int i = 0; i < eachCookie_length; i++) {
                  String s = eachCookie[i];
                  encoder.encodeHeader(encodedHeaders, HeaderEntry.COOKIE_NAME, s.trim().getBytes(HeaderEntry.CHARSET), false);
                }
              }
            }
          }
        } catch (ProxyException e) {
          // The outer catch rethrows this IOException unchanged.
          throw new IOException(e);
        }
      }
      int numberOfFields = fields.getFieldCount();
      for (int j = 0; j < numberOfFields; j++) {
        // Names are lowercased before the skip checks and before encoding, so the checks below
        // compare lowercase text.
        String name = fields.getFieldName(j).toLowerCase();
        String value = fields.getFieldValue(j);
        if (hostEncoded0 && "host".equals(name)) {
          continue;
        } else
        if (cookiesEncoded && "Cookie".equalsIgnoreCase(name)) {
          continue;
        }
        String s1;
        // Hop-by-hop headers such as connection, keep-alive and transfer-encoding are not carried
        // in HTTP/2, so they are dropped.
        boolean connectionHeader0 = name.equals("connection") ||
            (s1 = name).equals("keep-alive") ||
            s1.equals("proxy-connection") ||
            s1.equals("transfer-encoding") ||
            name.equals("upgrade");
        if (connectionHeader0) {
          continue;
        }
        // Only Http2Fields can mark a value sensitive. The flag goes to the encoder's sensitive
        // argument, which keeps that value out of the dynamic table.
        boolean sensitive = fields instanceof Http2Fields ?
            ((Http2Fields) fields).isSensitive(name, value) : false;
        encoder.encodeHeader(encodedHeaders, name.getBytes(HeaderEntry.CHARSET), value.getBytes(HeaderEntry.CHARSET), sensitive);
      }
      return encodedHeaders.toByteArray();
    } catch (Throwable t) {
      // Callers can therefore receive an IOException even though the method declares none.
      throw sneakyThrow(t);
    }
  }

  private static boolean isConnectionSpecificHeader(String name) {
    return name.equals("connection") ||
        name.equals("keep-alive") ||
        name.equals("proxy-connection") ||
        name.equals("transfer-encoding") ||
        name.equals("upgrade");
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
