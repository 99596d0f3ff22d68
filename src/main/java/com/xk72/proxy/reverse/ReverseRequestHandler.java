/*
 * Handles each client connection of a ReverseProxyServer by aiming the request at the configured
 * target. Relative request paths become absolute URLs on the target, and the client's Host value
 * is stored on the event for OriginalHostAdapter. Unless the Host is preserved, the Host header
 * and a referer pointing back at this proxy are rewritten to the target.
 */
package com.xk72.proxy.reverse;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.charles.lib.UrlUtil;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.dns.DnsResolver;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.ssl.SslHttpProxyHandler;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public final class ReverseRequestHandler extends SslHttpProxyHandler {
   private static String originalHostKey = "ReverseProxyHandler.ORIGINAL_HOST";
   private ReverseProxyServer server;

   public ReverseRequestHandler(ReverseProxyServer server) {
      super(server);
      this.server = server;
   }

   @Override
   protected final String readRequestLine(ProxyEvent event) throws ProxyException {
      HttpFields requestHeader;
      String firstLine;
      // When there is no first line yet, one is set from the target host and port before the
      // superclass reads the request line.
      if((firstLine = (requestHeader = (HttpFields)event.getRequestHeader()).getFirstLine()) == null) {
         requestHeader.setConnect(this.server.getTargetHost(), this.server.getTargetPort(), "HTTP/1.0");
      }

      return super.readRequestLine(event);
   }

   @Override
   protected final void parseRequestUrl(ProxyEvent event, String path) throws ProxyException {
      super.parseRequestUrl(event, "http://" + this.server.getTargetHost() + (this.server.getTargetPort() != -1 && !ProtobufSupport.isDefaultPort(this.server.getTargetPort(), "http")?":" + this.server.getTargetPort():"") + path);
   }

   @Override
   protected final void onRequestParsed(ProxyEvent event) {
      // Recorded before any change, so the response side can map redirects and cookies back to the
      // Host the client used. The key must match the one OriginalHostAdapter reads.
      event.setAttribute("ReverseProxyHandler.ORIGINAL_HOST", event.getRequestHeader().getHost());
      if(!this.server.isPreserveHost()) {
         event.getRequestHeader().setHost(this.server.getTargetHost() + (this.server.getTargetPort() != -1 && !ProtobufSupport.isDefaultPort(this.server.getTargetPort(), event.getProtocol())?":" + this.server.getTargetPort():""));
         String referer;
         if((referer = event.getRequestHeader().getField("Referer")) != null) {
            try {
               URL refererUrl;
               // Only referers whose port equals the proxy's port, or that have no port while the
               // proxy listens on 80, are considered.
               if((refererUrl = UrlUtil.parseUrl(referer)).getPort() == this.server.getPort() || refererUrl.getPort() == -1 && this.server.getPort() == 80) {
                  // only rewrite a referer that points back at this proxy from the local machine
                  boolean local = false;
                  InetAddress refererAddress = DnsResolver.resolve(refererUrl.getHost());
                  InetAddress localHost = InetAddress.getLocalHost();
                  if(refererAddress.equals(localHost) && event.getClientAddress().equals(localHost)) {
                     local = true;
                  } else {
                     try {
                        if(refererAddress.isLinkLocalAddress() || refererAddress.isLoopbackAddress() && event.getClientAddress().isLoopbackAddress()) {
                           local = true;
                        }
                     } catch (NoSuchMethodError e) {
                        ;
                     }
                  }

                  if(local) {
                     // The referer keeps its scheme, path and query but takes the target host,
                     // with the port added whenever it is not -1.
                     String rewritten = refererUrl.getProtocol() + "://" + this.server.getTargetHost() + (this.server.getTargetPort() != -1?":" + this.server.getTargetPort():"") + refererUrl.getFile();
                     event.getRequestHeader().removeField("Referer");
                     event.getRequestHeader().addField("Referer", rewritten);
                  }
               }
            } catch (MalformedURLException e) {
               ;
            } catch (UnknownHostException e) {
               ;
            }

         }
      }
   }
}
