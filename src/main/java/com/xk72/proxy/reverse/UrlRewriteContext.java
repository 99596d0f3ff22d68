/*
 * Supplies the client-side values and both Locations that RedirectRewriteAdapter uses to map
 * backend URLs.
 */
package com.xk72.proxy.reverse;

import com.xk72.net.Location;

public interface UrlRewriteContext {
   String getProtocol();

   String getHost();

   String getPath();

   String getQuery();

   Location getClientLocation();

   Location getServerLocation();
}
