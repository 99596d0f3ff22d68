/*
 * Serves one SOCKS client connection. handle reads the version byte, and handleSocks5 or
 * handleSocks4 parses a CONNECT request into a destination address and port. connectRelay then
 * picks a route. With filtering on and a listed port, it sends a success reply and hands the
 * stream to HttpRelayHandler. Otherwise it opens an outbound socket through ConnectProxy, replies
 * with that socket's local endpoint, and relays bytes. The version number travels down so that
 * each reply uses the matching SOCKS4 or SOCKS5 layout.
 */
package com.xk72.proxy.socks.server;

import com.app.proxy.ProxyConnection;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.forwarding.ConnectProxy;
import com.xk72.proxy.dns.DnsResolver;
import com.xk72.proxy.relay.ClientConnection;
import com.xk72.proxy.relay.ConnectionHandler;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public final class SocksSession extends ConnectionHandler
{
  private SOCKSProxyServer server2;
  
  public SocksSession(SOCKSProxyServer server2, ClientConnection socket)
  {
    super(socket);
    this.server2 = server2;
  }
  
  @Override
  public final void handle(final ProxyConnection p) throws ProxyException, IOException
  {
    // Output is buffered, so every reply must be flushed before the session waits for more client
    // bytes.
    final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(p.getTarget()));
    final DataInputStream in = new DataInputStream(p.getSource());
    // The first byte selects the protocol. A value of 4 goes to SOCKS4, and other values below 5
    // are rejected.
    final int version = in.readUnsignedByte();
    if (version >= 0x05)
    {
      handleSocks5(p, in, out);
    }
    else if (version == 0x04)
    {
      handleSocks4(p, in, out);
    }
    else
    {
      throw new ProxyException("Unsupported SOCKS client version: " + version);
    }
  }

  private void handleSocks5(final ProxyConnection p, final DataInputStream in, final DataOutputStream out)
      throws ProxyException, IOException
  {
    // The client's offered methods are read and discarded. The reply 05 00 always selects no
    // authentication.
    int methodcount = in.readUnsignedByte();
    for (int i = 0; i < methodcount; i++)
    {
      in.readUnsignedByte();
    }
    out.writeByte(0x05);
    out.writeByte(0x00);
    out.flush();
    // The request header follows: version, command, a reserved byte, then the address type.
    in.readUnsignedByte(); // version
    int cmd = in.readUnsignedByte();
    if (cmd != 0x01) // Only support connect
    {
      throw new ProxyException("SOCKS implementation only supports CONNECT command");
    }
    in.readUnsignedByte(); // 0x00
    final InetAddress address;
    final int addressType = in.readUnsignedByte();
    switch (addressType)
    {
      case 0x01: // IPv4 address
        final byte[] ip4 = new byte[4];
        for (int i = 0; i < ip4.length; i++)
        {
          ip4[i] = in.readByte();
        }
        address = DnsResolver.addressFromBytes(ip4);
        break;
      case 0x04: // IPv6 address
        final byte[] ip6 = new byte[16];
        for (int i = 0; i < ip6.length; i++)
        {
          ip6[i] = in.readByte();
        }
        address = DnsResolver.addressFromBytes(ip6);
        break;
      // A length byte is followed by that many bytes, each taken as a char. For example,
      // "example.com" arrives as 11 followed by 11 bytes.
      case 0x03: // DNS name
        final StringBuffer dns = new StringBuffer();
        final int len = in.readUnsignedByte();
        for (int i = 0; i < len; i++)
        {
          dns.append((char) in.readUnsignedByte());
        }
        address = DnsResolver.resolve(dns.toString());
        break;
      default:
        throw new ProxyException("SOCKS proxy; unsupported address type: " + addressType);
    }

    // The port is two bytes in network order. For example, 0x01 0xBB gives 443.
    final int port = in.readUnsignedShort();
    connectRelay(p, in, out, address, port, 0x05);
  }

  private void handleSocks4(final ProxyConnection p, final DataInputStream in, final DataOutputStream out) 
    throws ProxyException, IOException
  {
    // command, port, IPv4 address, then user id terminated with 0
    final int cmd = in.readUnsignedByte();
    if (cmd != 0x01)
    {
      throw new ProxyException("SOCKS implementation only supports CONNECT command");
    }
    final int port = in.readUnsignedShort();

    // Four address bytes follow the port. The user id after them is skipped up to its zero
    // terminator and is not checked.
    final byte[] add = new byte[4];
    for (int i = 0; i < add.length; i++)
    {
      add[i] = in.readByte();
    }
    while (in.readUnsignedByte() != 0);

    final InetAddress address;
    // SOCKS4a: address 0.0.0.x means a host name follows
    if (add[0] == 0x00 && add[1] == 0x00 && add[2] == 0x00 && add[3] != 0x00)
    {
      final StringBuffer dns = new StringBuffer();
      int count = in.readUnsignedByte();
      while (count != 0)
      {
        dns.append((char) count);
        count = in.readUnsignedByte();
      }
      address = DnsResolver.resolve(dns.toString());
    }
    else
    {
      address = DnsResolver.addressFromBytes(add);
    }
    connectRelay(p, in, out, address, port, 0x04);
  }

  private void connectRelay(final ProxyConnection p, final DataInputStream in, final DataOutputStream out,
      final InetAddress address, final int remotePort, final int version) throws ProxyException, IOException
  {
    // On this branch the client gets a success reply before any outbound connection exists. The
    // reply carries the connection's own remote address and port.
    if (server2.portFilter && isListedPort(remotePort))
    {
      writeReply(out, p.getRemoteAddress(), p.getRemotePort(), version);
      
      HttpRelayHandler http = new HttpRelayHandler(this, server, address, remotePort);
      http.handle(p);
    }
    else
    {    
      try
      {
        ProxyEvent event = new ProxyEvent(server);
        Socket socket;
        try
        {
          // Keep a name the client sent (no lookup); a raw address ("/1.2.3.4") stays a literal.
          final String host = address.toString().startsWith("/") ? address.getHostAddress() : address.getHostName();
          socket = ConnectProxy.connect(event, p, host, remotePort);
        }
        catch (IOException e)
        {
          // A failed connect sends a fixed reply and returns, and the outer finally still closes
          // the client. In SOCKS5 the reply is status 5 (connection refused) with a zero IPv4
          // address and port. In SOCKS4 it is 0x5B (rejected) with a zero port and address.
          if (version == 5)
          {
            out.writeByte(0x05);
            out.writeByte(0x05);
            out.writeByte(0x00);
            out.writeByte(0x01);
            out.writeInt(0x00);
            out.writeShort(0x00);
          }
          else
          {
            out.writeByte(0x00);
            out.writeByte(0x5B);
            out.writeShort(0x00);
            out.writeInt(0x00);
          }
          out.flush();
          return;
        }
          
        try
        {
          // The reply reports the outbound socket's local endpoint as the bound address. After
          // relay returns, the outbound socket is closed first, then the client connection.
          writeReply(out, socket.getLocalAddress(), socket.getLocalPort(), version);
          ConnectProxy.relay(event, p, socket);
        }
        finally
        {
          try { socket.close(); } catch (IOException e) {}
        }
      }
      finally
      {
        p.close();
      }
    }
  }

  private boolean isListedPort(int port)
  {
    // For example, 8443 passes only when allowWebPorts is set. A port such as 9000 passes only if
    // it appears in extraPorts. A null extraPorts list adds no ports.
    if (server2.allowWebPorts && (port == 80 || port == 8080 || port == 443 || port == 8443))
    {
      return true;
    }
    if (server2.extraPorts != null)
    {
      for (int extraPort : server2.extraPorts)
      {
        if (extraPort == port)
        {
          return true;
        }
      }
    }
    return false;
  }
  
  private void forwardToHttp(
      ProxyConnection p, 
      DataOutputStream out,
      InetAddress address, 
      int remotePort, 
      int version)
    throws ProxyException, IOException 
  {
    // This follows the same hand-off as the listed-port branch of connectRelay: a success reply
    // with the client's own endpoint, then HttpRelayHandler.
    writeReply(out, p.getRemoteAddress(), p.getRemotePort(), version);
    
    HttpRelayHandler http = new HttpRelayHandler(this, server, address, remotePort);
    http.handle(p);
  }
  
  private void connectSocket(
      ProxyConnection p, 
      DataOutputStream out, 
      InetAddress address, 
      int remotePort, 
      int version) 
    throws ProxyException, IOException
  {
    try
    {
      ProxyEvent event = new ProxyEvent(server);
      Socket socket;
      try
      {
        // Unlike connectRelay, this always passes getHostName. For an address created without a
        // name, getHostName may do a reverse lookup.
        socket = ConnectProxy.connect(event, p, address.getHostName(), remotePort);
      }
      catch (IOException e)
      {
        if (version == 5)
        {
          out.writeByte(0x05);
          out.writeByte(0x05);
          out.writeByte(0x00);
          out.writeByte(0x01);
          out.writeInt(0x00);
          out.writeShort(0x00);
        }
        else
        {
          out.writeByte(0x00);
          out.writeByte(0x5B);
          out.writeShort(0x00);
          out.writeInt(0x00);
        }
        out.flush();
        return;
      }
        
      try
      {
        writeReply(out, socket.getLocalAddress(), socket.getLocalPort(), version);
        ConnectProxy.relay(event, p, socket);
      }
      finally
      {
        try { socket.close(); } catch (IOException e) {}
      }
    }
    finally
    {
      p.close();
    }
  }
  
  private static void writeReply(DataOutputStream out, InetAddress localAddr, int localPort, int version) throws ProxyException, IOException
  {
    if (version == 5)
    {
      out.writeByte(0x05);
      out.writeByte(0x00);
      out.writeByte(0x00);
      
      final byte[] address = localAddr.getAddress();
      if (address.length == 4)
      {
        out.writeByte(0x01);
      }
      else if (address.length == 16)
      {
        out.writeByte(0x04);
      }
      else
      {
        throw new ProxyException("Unsupported localAddress byte length: " + address.length);
      }
      out.write(address);
      out.writeShort(localPort);
    }
    else
    {
      // The SOCKS4 layout is 00 5A (granted), the port, then the first four address bytes.
      out.writeByte(0x00);
      out.writeByte(0x5a);
      out.writeShort(localPort);
      out.write(localAddr.getAddress(), 0, 4);
    }
    out.flush();
  }
  
  private static void writeFailure(DataOutputStream out, int version) throws IOException
  {
    // These are the same failure bytes that connectRelay writes when the outbound connect throws.
    if (version == 5)
    {
      out.writeByte(0x05);
      out.writeByte(0x05);
      out.writeByte(0x00);
      out.writeByte(0x01);
      out.writeInt(0x00);
      out.writeShort(0x00);
    }
    else
    {
      out.writeByte(0x00);
      out.writeByte(0x5B);
      out.writeShort(0x00);
      out.writeInt(0x00);
    }
    out.flush();
  }
}
