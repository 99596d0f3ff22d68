/*
 * Stores HTTP/2 request and response headers in the inherited field list. The request line and
 * status are kept as pseudo-header fields (:method, :scheme, :authority, :path, :status) rather
 * than as a separate first line. Setters write or remove those fields, and getters such as
 * getFirstLine, getRequestString and getHost rebuild HTTP/1-style values from them. Cookies are
 * held as one field per cookie and joined on read. It also records which name/value pairs were
 * added as sensitive and whether the headers belong to a pushed stream.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.LineSource;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * HTTP 2 header fields, using pseudo-headers for the request and status line.
 */
public class Http2Fields extends HttpFields implements Serializable
{
   public static boolean isPseudoHeader(final String name)
   {
      return STATUS_HEADER.equals(name) || METHOD_HEADER.equals(name) || SCHEME_HEADER.equals(name)
             || AUTHORITY_HEADER.equals(name) || PATH_HEADER.equals(name);
   }

   @Override
   public void reset()
   {
      super.reset();
   }

   @Override
   public Http2Fields clone()
   {
      // Copies the field lists and the sensitive set, so the clone can change independently.
      // absolute is not copied and starts false in the clone.
      final Http2Fields newFields = new Http2Fields();
      newFields.pushPromise = pushPromise;
      newFields.fieldNames = new ArrayList<String>(fieldNames);
      newFields.fieldValues = new ArrayList<String>(fieldValues);
      newFields.sensitiveFields = new HashSet<String>(sensitiveFields);
      return newFields;
   }

   public void setPushPromise(final boolean pushPromise)
   {
      this.pushPromise = pushPromise;
   }

   public boolean isPushPromise()
   {
      return pushPromise;
   }

   public void setStatus(final int status)
   {
      // A negative status removes :status, so getResponseStatus then returns -1 and the fields
      // read as a request.
      if (status < 0)
      {
         removeField(STATUS_HEADER);
      }
      else
      {
         setField(STATUS_HEADER, String.valueOf(status));
      }
   }

   public void setMethod(final String method)
   {
      setPseudoHeader(METHOD_HEADER, method);
   }

   public void setScheme(final String scheme)
   {
      setPseudoHeader(SCHEME_HEADER, scheme);
   }

   public void setAuthority(final String authority)
   {
      setPseudoHeader(AUTHORITY_HEADER, authority);
   }

   @Override
   public String getHost()
   {
      return getField(AUTHORITY_HEADER);
   }

   @Override
   public void setHost(final String host)
   {
      setAuthority(host);
   }

   @Override
   public String getCookies()
   {
      // Joins all Cookie values with "; ", so values "a=1" and "b=2" give "a=1; b=2". Returns null
      // when there are none.
      final String[] cookies = getFieldValues("Cookie");
      if (cookies == null)
      {
         return null;
      }
      final StringBuilder sb = new StringBuilder();
      boolean firstSkipped = true;
      for (final String cookie : cookies)
      {
         if (!firstSkipped)
         {
            sb.append(COOKIE_SEPARATOR);
         }
         firstSkipped = false;
         sb.append(cookie);
      }
      return sb.toString();
   }

   @Override
   public void setCookies(final String cookies)
   {
      // Splits on ';' and stores each trimmed piece as its own field named "cookie", so "a=1; b=2"
      // becomes two fields. A null argument only removes the existing ones.
      removeField("Cookie");
      if (cookies != null)
      {
         final String[] cookieFields = cookies.split(";");
         for (final String cookieField : cookieFields)
         {
            addField("Cookie".toLowerCase(), cookieField.trim());
         }
      }
   }

   public void setPath(final String path)
   {
      setPseudoHeader(PATH_HEADER, path);
   }

   private void setPseudoHeader(final String name, final String value)
   {
      // A null value removes the field, which is how setConnect drops :scheme and :path.
      if (value == null)
      {
         removeField(name);
      }
      else
      {
         setField(name, value);
      }
   }

   @Override
   public String getFirstLine()
   {
      // A :status that parses to zero or more wins, giving for example "HTTP/2.0 200". Otherwise a
      // request line is built, in absolute form only when setRequestFields set absolute. Returns
      // null when neither a status nor a method is present.
      final int status = getResponseStatus();
      if (status >= 0)
      {
         return HTTP_VERSION + " " + status;
      }
      final String method = getField(METHOD_HEADER);
      if (method == null)
      {
         return null;
      }
      return method + " " + buildRequestString(absolute) + " " + HTTP_VERSION;
   }

   public String getDisplayString()
   {
      // Works like getFirstLine but always includes scheme and authority, and returns "<empty>"
      // instead of null.
      final int status = getResponseStatus();
      if (status >= 0)
      {
         return HTTP_VERSION + " " + status;
      }
      final String method = getField(METHOD_HEADER);
      if (method == null)
      {
         return "<empty>";
      }
      return method + " " + getRequestString() + " " + HTTP_VERSION;
   }

   @Override
   public void setFirstLine(final String line)
   {
      // The first line is derived from pseudo-headers, so it cannot be set as text.
      throw new UnsupportedOperationException();
   }

   @Override
   public String getRequestMethod()
   {
      return getField(METHOD_HEADER);
   }

   @Override
   public String getRequestString()
   {
      return buildRequestString(true);
   }

   private String buildRequestString(final boolean withSchemeAndAuthority)
   {
      final String scheme = getField(SCHEME_HEADER);
      final String authority = getField(AUTHORITY_HEADER);
      final String path = getField(PATH_HEADER);
      if (authority == null || "*".equals(path))
      {
         return path;
      }
      if (scheme == null && path == null)
      {
         return authority;
      }
      if (withSchemeAndAuthority)
      {
         return scheme + SCHEME_SEPARATOR + authority + path;
      }
      return path;
   }

   @Override
   public String getRequestProtocolVersion()
   {
      return HTTP_VERSION;
   }

   @Override
   public String getResponseProtocolVersion()
   {
      return HTTP_VERSION;
   }

   @Override
   public int getResponseStatus()
   {
      // A missing or non-numeric :status gives -1, which the methods here treat as a request.
      final String responseStatus = getField(STATUS_HEADER);
      if (responseStatus == null)
      {
         return -1;
      }
      try
      {
         return Integer.parseInt(responseStatus);
      }
      catch (final NumberFormatException ignore)
      {
         return -1;
      }
   }

   @Override
   public String getResponseStatusDescription()
   {
      return null;
   }

   @Override
   public void setResponseStatus(final String protocolVersion, final int status, final String description)
   {
      setStatus(status);
   }

   @Override
   public void setConnect(final String host, final int port, final String version)
   {
      // A negative port defaults to 443, so host h with port -1 gives :authority "h:443". Scheme
      // and path are removed.
      setMethod("CONNECT");
      setAuthority(host + ":" + (port < 0 ? 443 : port));
      setScheme(null);
      setPath(null);

   }

   @Override
   public void setRequestFields(final String method, final String protocol, final String host, final int port,
                                final String uri, final String protocolVersion, final boolean absolute)
   {
      // protocolVersion is ignored because the version is fixed at HTTP/2.0. A negative port
      // leaves the authority without a port.
      this.absolute = absolute;
      setMethod(method);
      setScheme(protocol);
      setAuthority(host + (port < 0 ? "" : (":" + port)));
      setPath(uri);
   }

   @Override
   public double getHttpVersion()
   {
      return 2.0;
   }

   /**
    * Both first-line hooks do nothing, since the request line and status travel as pseudo-header
    * fields.
    */
   @Override
   protected void readFirstLine(final LineSource lineSource)
   {
   }

   @Override
   protected void writeFirstLine(final ByteArrayOutputStream out)
   {
   }

   @Override
   protected boolean isEmpty()
   {
      return false;
   }

   public void addField(final String name, final String value, final boolean sensitive)
   {
      // The field is added as usual; when sensitive, the key from sensitiveKey is also recorded.
      super.addField(name, value);
      if (sensitive)
      {
         sensitiveFields.add(sensitiveKey(name, value));
      }
   }

   public boolean isSensitive(final String name, final String value)
   {
      return sensitiveFields.contains(sensitiveKey(name, value));
   }

   /**
    * Cookies are keyed by cookie name so each can be marked on its own: Cookie with "sid=abc"
    * gives "Cookie:sid". Other fields are keyed by name alone, so one sensitive value marks every
    * value of that name. The name keeps its case in the key, so lookups must use the same case.
    */
   private static String sensitiveKey(final String name, final String value)
   {
      if (name == null || value == null)
      {
         return name;
      }
      if (name.equalsIgnoreCase("Cookie"))
      {
         final int separatorIndex = value.indexOf('=');
         final String cookieName = separatorIndex < 0 ? value : value.substring(0, separatorIndex);
         return name + ":" + cookieName.trim();
      }
      else
      {
         return name;
      }
   }

   private static String HTTP_VERSION = "HTTP/2.0";
   private static final String SCHEME_SEPARATOR = "://";
   private static String STATUS_HEADER = ":status";
   private static String METHOD_HEADER = ":method";
   private static String SCHEME_HEADER = ":scheme";
   private static String AUTHORITY_HEADER = ":authority";
   private static String PATH_HEADER = ":path";
   private static final String COOKIE_SEPARATOR = "; ";
   protected Set<String> sensitiveFields = new HashSet<String>();
   private boolean pushPromise = false;
   /**
    * Transient, so a deserialized instance falls back to the relative request form.
    */
   private transient boolean absolute = false;
   private static final long serialVersionUID = 1L;
}
