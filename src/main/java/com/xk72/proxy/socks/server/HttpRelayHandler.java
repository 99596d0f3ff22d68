/*
 * Handles HTTP that reaches the proxy through a SOCKS tunnel, where requests carry no absolute URL
 * and may have no request line. readRequestLine stamps each event with the SOCKS destination and
 * fills an empty request line through setConnect. parseRequestUrl then prefixes the relative URL
 * with a scheme and authority before the superclass parses it.
 */
package com.xk72.proxy.socks.server;

import com.app.proxy.Fields;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.relay.ClientConnection;
import com.xk72.proxy.ssl.SslHttpProxyHandler;

import java.net.InetAddress;

final class HttpRelayHandler extends SslHttpProxyHandler
{
  private InetAddress remoteAddress;
  private int remotePort;
  private SocksSession owner;
  
  HttpRelayHandler(SocksSession owner, ClientConnection connection, InetAddress address, int port)
  {
    super(connection);
    this.remoteAddress = address;
    this.remotePort = port;
  }
  
  @Override
  protected final String readRequestLine(final ProxyEvent event) throws ProxyException
  {
    // Every event gets the address and port from the SOCKS request, whatever the HTTP text names.
    event.setRemoteAddress(remoteAddress);
    event.setRemotePort(remotePort);
    
    HttpFields hdr = (HttpFields)event.getRequestHeader();
    // if no request line was set, go ahead and patch it
    if (hdr.getFirstLine() == null)
    {
      hdr.setConnect(remoteAddress.getHostName(), remotePort, "HTTP/1.0");
      // This attribute is set only on the path that builds the request line from the destination.
      event.setAttribute("HttpProxyHandler.HOST_NAME_IS_RAW", Boolean.TRUE);
    }
    
    return super.readRequestLine(event);
  }
  
  @Override
  protected final void parseRequestUrl(ProxyEvent event, String url) throws ProxyException
  {
    final Fields hdr = event.getRequestHeader();
    
    final String host = hdr.getHost();
    final String base;
    // A Host header is preferred. The destination address is used only when that header is absent.
    if (host != null)
    {
      base = toWebSocketScheme("http", hdr) + "://" + host;
    }
    else
    {
      String addr = remoteAddress.getHostAddress();
      // An IPv6 literal contains colons, so it needs brackets in a URL authority. For example, ::1
      // becomes [::1].
      if (addr.indexOf(':') >= 0)
      {
        addr = "[" + addr + "]";
      }
      base = toWebSocketScheme("http", hdr) + "://" + addr + (remotePort != -1 ? ":" + remotePort : "");
    }    
    super.parseRequestUrl(event, base + url);
  }
}
