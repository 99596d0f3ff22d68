/*
 * Fetches external XML entities by URL and keeps their bytes in a process-wide map under the
 * caller's key, so later requests for that key reuse the stored bytes. Results come back as
 * in-memory InputSources. A null or empty key, or a failed read, yields null.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.repeat.FileCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

public final class EntityResolverHelper {
  private static final Logger log = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.xml.EntityResolverHelper");
  /**
   * Every read and write of the map synchronizes on the map itself; a failed fetch stores nothing,
   * so the same key is tried again on the next call.
   */
  private static final Map<String, byte[]> cache = new HashMap<String, byte[]>();

  private static boolean isCached(String key) {
    synchronized (cache) {
      return cache.containsKey(key);
    }
  }

  private static InputSource resolve(String key, String systemId, String baseUri) {
    if (key != null && key.length() > 0) {
      byte[] bytes;
      // The check and the later put are separate locked steps, so two threads may both fetch the
      // same key; the later put simply replaces the earlier bytes.
      if (!isCached(key)) {
        try {
          URL url;
          // A relative systemId such as "a.dtd" is resolved against baseUri's location, and the
          // resolved form becomes the returned source's system id.
          if (baseUri != null) {
            systemId = (url = new URL(new URL(baseUri), systemId)).toString();
          } else {
            url = new URL(systemId);
          }
          InputStream is = url.openStream();
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          FileCopier.copyStream(is, baos);
          is.close();
          baos.close();
          bytes = baos.toByteArray();
          synchronized (cache) {
            cache.put(key, bytes);
          }
        } catch (IOException ioe) {
          log.log(Level.WARNING, ioe.toString(), ioe);
          bytes = null;
        }
      } else {
        // On a cache hit, systemId is kept as passed and is not resolved against baseUri.
        synchronized (cache) {
          bytes = cache.get(key);
        }
      }
      if (bytes != null) {
        InputSource in = new InputSource(new ByteArrayInputStream(bytes));
        in.setSystemId(systemId);
        return in;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }
}
