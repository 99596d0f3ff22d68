/*
 * Fixed-value context handed to the redirect rewriter. It carries the client's original Host and
 * the two Locations, while the path is always "/" and the protocol and query are always null.
 */
package com.xk72.proxy.reverse;

import com.xk72.net.Location;

class ReverseRewriteContext implements UrlRewriteContext {
   final String originalHost;
   final Location clientLocation;
   final Location serverLocation;
   OriginalHostAdapter adapter;

   ReverseRewriteContext(OriginalHostAdapter owner, String originalHost, Location clientLocation, Location serverLocation) {
      this.originalHost = originalHost;
      this.clientLocation = clientLocation;
      this.serverLocation = serverLocation;
   }

   /**
    * With no client query to add, rewritten locations can only keep or strip the server query.
    */
   @Override
   public String getQuery() {
      return null;
   }

   @Override
   public String getPath() {
      return "/";
   }

   @Override
   public String getHost() {
      return this.originalHost;
   }

   @Override
   public String getProtocol() {
      return null;
   }

   @Override
   public Location getClientLocation() {
      return this.clientLocation;
   }

   @Override
   public Location getServerLocation() {
      return this.serverLocation;
   }
}
