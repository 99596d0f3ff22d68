/*
 * Runs a SOCKS proxy listener. main starts it on port 1080, or on the port given as the first
 * argument. Each accepted connection gets a SocksSession from createHandler. The three
 * package-private fields are read directly by SocksSession to choose its route. portFilter turns
 * port-based routing on, allowWebPorts adds ports 80, 8080, 443 and 8443, and extraPorts lists
 * further ports. Traffic to those ports goes to the HTTP relay instead of a raw tunnel.
 */
package com.xk72.proxy.socks.server;

import com.app.proxy.ConnectionState;
import com.xk72.proxy.ssl.SslLocationChecker;
import com.xk72.proxy.ssl.intercept.SslInterceptor;

import java.io.IOException;

/**
 * A simple SOCKS proxy server.
 * Accepts both SOCKS4 and SOCKS5 connections
 */
public class SOCKSProxyServer extends SslInterceptor implements SslLocationChecker
{
  final static private int SOCKS5_VERSION = 5;
  final static private int SOCKS4_VERSION = 4;
  final static private int CMD_CONNECT = 1;
  final static private int ATYP_IPV4 = 1;
  final static private int ATYP_DOMAIN = 3;
  final static private int ATYP_IPV6 = 4;
  
  boolean portFilter;
  boolean allowWebPorts;
  int[] extraPorts;

  public SOCKSProxyServer()
  {
    setReuseConnections(true);
  }

  public static void main(String[] args) throws IOException
  {
    int listenPort = 1080;
    if (args.length > 0) 
    {
      // A non-numeric argument makes parseInt throw NumberFormatException before the server
      // starts.
      listenPort = Integer.parseInt(args[0]);
    }
    SOCKSProxyServer server = new SOCKSProxyServer();
    server.start(listenPort);
    System.out.println("Started SOCKS proxy on " + listenPort);
  }

  @Override
  protected final ConnectionState createHandler()
  {
    // The server is passed twice: once as the settings holder and once as the ClientConnection
    // given to the session.
    return new SocksSession(this, this);
  }
  
  private boolean isPortFilter()
  {
    return portFilter;
  }
  
  public final void setPortFilter(boolean flag)
  {
    this.portFilter = flag;
  }
  
  private int[] getExtraPorts()
  {
    return extraPorts;
  }
  
  public final void setExtraPorts(int[] ports)
  {
    // The array is stored by reference, so later changes to it affect sessions that check ports
    // afterwards.
    this.extraPorts = ports;
  }
  
  private boolean isAllowWebPorts()
  {
    return allowWebPorts;
  }
  
  public final void setAllowWebPorts(boolean allow)
  {
    this.allowWebPorts = allow;
  }
}
