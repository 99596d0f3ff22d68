/*
 * Reacts to any property change, whatever its name or values, by having the proxy manager reload
 * its access control.
 */
package com.xk72.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ProxyManagerListener implements PropertyChangeListener {
   private ProxyManager proxyManager;

   ProxyManagerListener(ProxyManager proxyManager) {
      this.proxyManager = proxyManager;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent event) {
      proxyManager.reloadAccessControl();
   }
}
