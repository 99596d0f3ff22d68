/*
 * Rewrites response headers that name the backend server so they point back at the address the
 * client used. For each response header, isEnabled must be true and the subclass's createContext
 * must return a context. Then redirect location headers on 3xx responses are rewritten, and every
 * Set-Cookie value has its path and domain mapped. The context supplies a server location, whose
 * null parts act as wildcards when matching, a client location, and the original Host value from
 * which the new host and port are taken.
 */
package com.xk72.proxy.reverse;

import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.net.Location;
import com.xk72.net.LocationUtil;
import com.app.proxy.Fields;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class RedirectRewriteAdapter extends ProxyAdapter {
   protected abstract boolean isEnabled();

   protected abstract UrlRewriteContext createContext(ProxyEvent event);

   /**
    * Runs for each response header; the enabled flag, a present header and a non-null context must
    * all hold, or the response is left untouched.
    */
   @Override
   public void receivedResponseHeader(ProxyEvent event) {
      if(this.isEnabled()) {
         HttpFields responseHeader;
         if((responseHeader = (HttpFields)event.getResponseHeader()) != null) {
            UrlRewriteContext context;
            if((context = this.createContext(event)) != null) {
               // Integer division picks out the 3xx class, so 301, 302 and 307 all give 3, and
               // only redirects get their location headers rewritten.
               if(responseHeader.getResponseStatus() / 100 == 3) {
                  this.rewriteLocationHeader(context, responseHeader, "Location");
                  this.rewriteLocationHeader(context, responseHeader, "URI");
                  this.rewriteLocationHeader(context, responseHeader, "Content-Location");
               }

               String[] cookieHeaders;
               if((cookieHeaders = responseHeader.getFieldValues("Set-Cookie")) != null) {
                  // All Set-Cookie values are removed first and each is added back after
                  // rewriting, which keeps their count and order.
                  responseHeader.removeField("Set-Cookie");
                  String[] headers = cookieHeaders;
                  int count = headers.length;

                  for(int i = 0; i < count; ++i) {
                     SetCookie cookie = SetCookie.parseCookieString(headers[i]);
                     String cookiePath;
                     // A cookie path equal to the server path takes the mapped client path. When
                     // the server path ends in "/", for example server "/app/" and cookie
                     // "/app/x", the server parent "/app" is replaced by the parent of the client
                     // path, giving that parent plus "/x".
                     if((cookiePath = cookie.getPath()) != null) {
                        String serverPath;
                        if((serverPath = context.getServerLocation().getPath()) == null) {
                           serverPath = "/";
                        }

                        String clientPath = LocationUtil.mapPath(context.getClientLocation(), context.getPath());
                        if(cookiePath.equals(serverPath)) {
                           cookie.setPath(clientPath);
                        } else if(serverPath.endsWith("/")) {
                           String serverParent = parentPath(serverPath);
                           if(cookiePath.startsWith(serverParent)) {
                              String clientParent = parentPath(clientPath);
                              cookie.setPath(clientParent + cookiePath.substring(serverParent.length()));
                           }
                        }
                     }

                     String domain;
                     // A leading dot is dropped, so ".example.com" is compared as "example.com".
                     String cookieDomain = (domain = cookie.getDomain()) != null && domain.startsWith(".")?domain.substring(1):domain;
                     if(cookieDomain != null) {
                        String originalHost = context.getHost();
                        int colon;
                        // Any port is cut from the original Host before it is used as a cookie
                        // domain.
                        if((colon = portColon(originalHost)) >= 0) {
                           originalHost = originalHost.substring(0, colon);
                        }

                        String serverHost;
                        if((serverHost = context.getServerLocation().getHost()) != null) {
                           if(serverHost.endsWith("." + cookieDomain)) {
                              if(!originalHost.endsWith("." + cookieDomain)) {
                                 cookie.setDomain(originalHost);
                              }
                           } else if(serverHost.equals(cookieDomain)) {
                              cookie.setDomain(originalHost);
                           }
                        }
                     }

                     responseHeader.addField("Set-Cookie", SetCookie.formatSetCookie(cookie));
                  }
               }

            }
         }
      }
   }

   /**
    * Rewrites one header only when its URI matches the server location. A null scheme, host or
    * path in that location matches anything, and a non-blank server query must appear inside the
    * URI's query.
    */
   private void rewriteLocationHeader(UrlRewriteContext context, Fields fields, String name) {
      String value;
      if((value = fields.get(name)) != null) {
         try {
            URI uri = new URI(value);
            Location serverLocation = context.getServerLocation();
            String serverQuery = serverLocation.getQuery() != null && !serverLocation.getQuery().trim().isEmpty()?serverLocation.getQuery().trim():null;
            if((uri.getScheme() == null || serverLocation.getProtocol() == null || uri.getScheme().equalsIgnoreCase(serverLocation.getProtocol())) && (uri.getHost() == null || serverLocation.getHost() == null || uri.getHost().equals(serverLocation.getHost())) && (serverLocation.getPath() == null || uri.getPath().startsWith(serverLocation.getPath())) && (serverQuery == null || uri.getQuery() != null && uri.getQuery().contains(serverQuery))) {
               String scheme;
               // A relative URI stays relative; otherwise the context's protocol replaces the
               // scheme, unless the server location has no protocol.
               if(uri.getScheme() == null) {
                  scheme = null;
               } else if(serverLocation.getProtocol() == null) {
                  scheme = uri.getScheme();
               } else {
                  scheme = context.getProtocol();
               }

               String host;
               int port;
               // Host and port come from the original Host value split at its port colon:
               // "localhost:8080" gives host "localhost" and port 8080, while "localhost" gives
               // port -1, which URI leaves out.
               if(uri.getHost() == null) {
                  host = null;
                  port = -1;
               } else {
                  String originalHost = context.getHost();
                  int colon = portColon(originalHost);

                  if(serverLocation.getHost() == null) {
                     host = uri.getHost();
                  } else if(colon < 0) {
                     host = originalHost;
                  } else {
                     host = originalHost.substring(0, colon);
                  }

                  if(serverLocation.getPort() == null) {
                     port = uri.getPort();
                  } else if(colon < 0) {
                     port = -1;
                  } else {
                     port = Integer.parseInt(originalHost.substring(colon + 1));
                  }
               }

               String path;
               // The matched server path prefix is cut from the URI path and the client prefix is
               // put in its place: with server path "/", the path "/login" keeps the remainder
               // "login" after the prefix.
               if(serverLocation.getPath() == null) {
                  path = uri.getPath();
               } else {
                  Location clientLocation = context.getClientLocation();
                  String prefix = LocationUtil.mapPathPrefix(clientLocation, LocationUtil.basePath(clientLocation), context.getPath());
                  path = prefix + uri.getPath().substring(serverLocation.getPath().length());
               }

               // With a client query, the context's query replaces the server query or is joined
               // to the URI's query. Without one, the server query is stripped, and a query equal
               // to it disappears entirely.
               String query;
               if(context.getClientLocation().getQuery() != null) {
                  if(uri.getQuery() == null) {
                     query = context.getQuery();
                  } else if(serverQuery == null) {
                     if(context.getQuery() == null) {
                        query = uri.getQuery();
                     } else {
                        query = context.getQuery() + "&" + uri.getQuery();
                     }
                  } else if(uri.getQuery().equals(serverQuery)) {
                     query = context.getQuery();
                  } else if(context.getQuery() != null) {
                     query = uri.getQuery().replace(serverQuery, context.getQuery());
                  } else {
                     query = removeQueryParam(uri.getQuery(), serverQuery);
                  }
               } else if(uri.getQuery() == null) {
                  query = null;
               } else if(serverQuery == null) {
                  query = uri.getQuery();
               } else if(uri.getQuery().equals(serverQuery)) {
                  query = null;
               } else {
                  query = removeQueryParam(uri.getQuery(), serverQuery);
               }

               // Passing null as the fragment means any fragment in the old value is dropped from
               // the rebuilt URI that replaces it.
               URI rewritten = new URI(scheme, (String)null, host, port, path, query, (String)null);
               fields.removeField(name);
               fields.addField(name, rewritten.toString());
            }
         } catch (URISyntaxException e) {
            // not a valid URI; the header is left unchanged
         }
      }
   }

   /**
    * Removes the parameter along with a neighbouring ampersand: "a=1&k=v&b=2" loses "&k=v" to give
    * "a=1&b=2", and "k=v&b=2" loses "k=v&" to give "b=2".
    */
   private static String removeQueryParam(String query, String param) {
      return query.replace("&" + param, "").replace(param + "&", "").replace(param, "");
   }

   /**
    * Applies to a single cookie the same path and domain mapping as the loop in
    * receivedResponseHeader, using stripLeadingDot to drop the leading dot from the domain.
    */
   private void rewriteCookie(UrlRewriteContext context, SetCookie cookie) {
      String cookiePath;
      if((cookiePath = cookie.getPath()) != null) {
         String serverPath;
         if((serverPath = context.getServerLocation().getPath()) == null) {
            serverPath = "/";
         }

         String clientPath = LocationUtil.mapPath(context.getClientLocation(), context.getPath());
         if(cookiePath.equals(serverPath)) {
            cookie.setPath(clientPath);
         } else if(serverPath.endsWith("/")) {
            String serverParent = parentPath(serverPath);
            if(cookiePath.startsWith(serverParent)) {
               String clientParent = parentPath(clientPath);
               cookie.setPath(clientParent + cookiePath.substring(serverParent.length()));
            }
         }
      }

      String cookieDomain = stripLeadingDot(cookie.getDomain());
      if(cookieDomain != null) {
         String originalHost = context.getHost();
         int colon;
         if((colon = portColon(originalHost)) >= 0) {
            originalHost = originalHost.substring(0, colon);
         }

         String serverHost;
         if((serverHost = context.getServerLocation().getHost()) != null) {
            if(serverHost.endsWith("." + cookieDomain)) {
               if(!originalHost.endsWith("." + cookieDomain)) {
                  cookie.setDomain(originalHost);
               }
            } else if(serverHost.equals(cookieDomain)) {
               cookie.setDomain(originalHost);
            }
         }
      }

   }

   /**
    * Null is returned unchanged, and so is a value without a leading dot.
    */
   private static String stripLeadingDot(String value) {
      return value != null && value.startsWith(".")?value.substring(1):value;
   }

   /**
    * The index of the colon that starts the port in a Host value, or -1 without a port. A colon
    * inside a bracketed IPv6 literal does not start a port: "[::1]:8080" gives 5, "[::1]" gives -1.
    */
   private static int portColon(String host) {
      int colon = host.lastIndexOf(':');
      return colon > host.lastIndexOf(']') ? colon : -1;
   }

   /**
    * The text before the last slash is returned: "/a/b" gives "/a", "/a" gives "/", and
    * a path with no slash gives "".
    */
   private static String parentPath(String path) {
      int slash;
      if((slash = path.lastIndexOf('/')) > 0) {
         return path.substring(0, slash);
      } else {
         return slash == 0?"/":"";
      }
   }
}
