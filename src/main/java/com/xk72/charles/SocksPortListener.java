/*
 * Passes each new property value to the SOCKS server as its extra ports; the value must be an int
 * array, or the cast throws ClassCastException.
 */
package com.xk72.charles;

import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class SocksPortListener implements PropertyChangeListener {
   private SOCKSProxyServer server;
   private ProxyManager proxyManager;

   SocksPortListener(ProxyManager proxyManager, SOCKSProxyServer server) {
      this.server = server;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent event) {
      server.setExtraPorts((int[]) event.getNewValue());
   }
}
