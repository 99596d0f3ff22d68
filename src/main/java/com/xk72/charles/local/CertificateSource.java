/*
 * Proxy listener that takes requests addressed to local.charles or any of its subdomains and
 * replaces the event's remote address with the result of DnsResolver.resolve for a null host name.
 */
package com.xk72.charles.local;

import com.app.proxy.OrderedProxyListener;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.dns.DnsResolver;

import java.net.UnknownHostException;

public final class CertificateSource extends ProxyAdapter implements OrderedProxyListener {
   @Override
   public final void receivedRequestURL(ProxyEvent event) {
      if (event.getHost() != null) {
         // Matches the exact host and names like a.local.charles, but not xlocal.charles, because
         // the suffix includes the dot.
         if (event.getHost().equals("local.charles") || event.getHost().endsWith(".local.charles")) {
            try {
               event.setRemoteAddress(DnsResolver.resolve((String) null));
            } catch (UnknownHostException e) {
               // the remote address is left as it was
            }
         }

      }
   }

   @Override
   public final int getOrder() {
      // Returns Integer.MIN_VALUE, the lowest possible order value.
      return -2147483648;
   }
}
