/*
 * Gives the model proxy listener the proxy manager's recording session, read on each call so a
 * replaced session is picked up.
 */
package com.xk72.charles;

import com.xk72.charles.model.Session;

final class RecordingSessionSource extends com.xk72.charles.model.ModelProxyListener {
   private ProxyManager proxyManager;

   RecordingSessionSource(ProxyManager proxyManager) {
      this.proxyManager = proxyManager;
   }

   @Override
   protected final Session getSession() {
      return proxyManager.recordingSession;
   }
}
