/*
 * Switches on redirect and cookie rewriting for ReverseProxyServer while its rewrite flag is set,
 * mapping backend URLs back to the Host the client originally sent.
 */
package com.xk72.proxy.reverse;

import com.xk72.net.Location;
import com.app.proxy.ProxyEvent;

final class OriginalHostAdapter extends RedirectRewriteAdapter {
   private ReverseProxyServer server;

   private OriginalHostAdapter(ReverseProxyServer server) {
      this.server = server;
   }

   @Override
   protected final boolean isEnabled() {
      return this.server.isRewriteEnabled();
   }

   /**
    * Returns null, which skips all rewriting, when the Host was preserved or none was recorded;
    * the client location uses the proxy's own port, the server location the target host and port.
    */
   @Override
   protected final UrlRewriteContext createContext(ProxyEvent event) {
      String originalHost = (String)event.getAttribute("ReverseProxyHandler.ORIGINAL_HOST");
      if(!this.server.isPreserveHost() && originalHost != null) {
         Location clientLocation = new Location(null, null, this.server.getPort(), "/");
         Location serverLocation = new Location(null, this.server.getTargetHost(), this.server.getTargetPort(), "/");
         return new ReverseRewriteContext(this, originalHost, clientLocation, serverLocation);
      } else {
         return null;
      }
   }

   OriginalHostAdapter(ReverseProxyServer server, byte unused) {
      this(server);
   }
}
