package com.xk72.proxy.socks;

import com.app.proxy.AddressConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Client for communication with SOCKS5 proxies. Handles authentication with
 * the proxy and connecting to the final target server using either an IP
 * address or a host name.
 */
public class SocksClient
{
  /**
   * The same version byte opens the greeting and the connect request, and the proxy must echo it
   * back as the first byte of its reply.
   */
  final static private int SOCKS_VERSION  = 5;
  final static private int NO_AUTH        = 0x0;
  final static private int USER_PASS_AUTH = 0x2;
  final static private int CMD_CONNECT    = 0x1;
  final static private int REPLY_SUCCESS  = 0x0;

  private InetAddress proxyAddress;
  private int proxyPort;

  private String username;
  private String password;

  /**
   * Leaves the proxy address null and the port 0. These are the values openProxySocket then
   * receives, because the setters for them are private.
   */
  public SocksClient()
  {
  }

  /**
   * Construct a new client for connecting to the given SOCKS proxy.
   */
  public SocksClient(InetAddress address, int port)
  {
    proxyAddress = address;
    proxyPort = port;
  }

  /**
   * Connect to the external Proxy destination using SOCKS5.
   * 
   * This method provides to the SOCKS proxy either the raw IP address or 
   * host name depending on which is supplied. The IP address is used when
   * both are given.
   */
  public final AddressConnector connect(String localServer, InetAddress host, String hostName, int port)
  {
    DataOutputStream out = null;
    DataInputStream in;
    AddressConnector proxySocket;

    try
    {
      // The socket goes to the proxy's own address and port, not to the target. The hostName
      // argument is passed through only so that overrides can see it.
      proxySocket = openProxySocket(localServer, proxyAddress, hostName, proxyPort);
      out = new DataOutputStream(proxySocket.getOutputStream());
      in = new DataInputStream(proxySocket.getInputStream());

      // Initial handshake sends authentication methods
      out.writeByte(SOCKS_VERSION);

      // Username/password is offered only when both are set. Otherwise the greeting lists no-auth
      // alone.
      if (username != null && password != null)
      {
        // Handshake sends 2 auth methods: none or username/password
        out.writeByte(2);
        out.writeByte(NO_AUTH);
        out.writeByte(USER_PASS_AUTH);
      }
      else
      {
        out.writeByte(1);
        out.writeByte(NO_AUTH);
      }
      // Flush so the whole greeting has been written before the blocking read of the proxy's
      // choice.
      out.flush();

      // Check response from SOCKS proxy to see which auth method is to be used
      int response = in.readUnsignedByte();

      if (response != SOCKS_VERSION)
      {
        throw new IOException("External SOCKS proxy version is incompatible: " + response);
      }

      int authMethod = in.readUnsignedByte();

      // Any other selected method ends connect with an IOException before a request is sent.
      if ((authMethod != NO_AUTH) && (authMethod != USER_PASS_AUTH))
      {
        throw new IOException("Authentication required for external SOCKS proxy: " + authMethod);
      }

      if (authMethod == USER_PASS_AUTH)
      {
        // Construct authentication details (username/password sub-negotiation version 1)
        out.writeByte(0x1);
        // Each field is a one-byte length followed by the low byte of each char, e.g. "bob" goes
        // out as 0x03 'b' 'o' 'b'.
        out.writeByte(username.length());
        out.writeBytes(username);
        out.writeByte(password.length());
        out.writeBytes(password);
        out.flush();

        // Check response from SOCKS proxy: 1=version, 2=status
        in.readUnsignedByte();

        // The first reply byte (sub-negotiation version) was discarded above. Only status 0 counts
        // as success.
        if ((response = in.readUnsignedByte()) != 0)
        {
          throw new IOException("Authentication failed for external SOCKS proxy");
        }
      }

      // Ask for connection
      out.writeByte(SOCKS_VERSION);
      out.writeByte(CMD_CONNECT);
      // Reserved
      out.writeByte(0x0);

      // The IP address takes precedence, so hostName is ignored whenever host is non-null.
      if (host != null)
      {
        if (host instanceof Inet4Address)
        {
          // Address type ord: IPv4
          out.writeByte(0x1);
          // getAddress returns the raw 4 bytes, which are written with no length prefix.
          out.write(host.getAddress());
        }
        else if (host instanceof Inet6Address)
        {
          // Address type ord: IPv6
          out.writeByte(0x4);
          out.write(host.getAddress());
        }
        else
        {
          throw new IllegalArgumentException("Invalid host address class provided to SOCKSProxyClient: " + host.getClass().getName());
        }
      }
      else if (hostName != null)
      {
        // Address type ord: Host
        out.writeByte(0x3);
        // A domain is sent as a length byte followed by the characters, e.g. "a.com" becomes 0x05
        // then five bytes.
        out.writeByte(hostName.length());
        out.writeBytes(hostName);
      }
      else
      {
        throw new IllegalArgumentException("Neither host address or name were provided to SOCKSProxyClient");
      }

      // The port is written big-endian as 16 bits, e.g. 443 becomes 0x01 0xBB.
      out.writeShort(port);
      out.flush();

      // Check response from SOCKS proxy: 1=version, 2=status
      in.readUnsignedByte();

      if ((response = in.readUnsignedByte()) != REPLY_SUCCESS)
      {
        switch (response)
        {
          case 1:
            throw new IOException("External SOCKS proxy reports: general SOCKS server failure");
          case 2:
            throw new IOException("External SOCKS proxy reports: connection not allowed by ruleset");
          case 3:
            throw new IOException("External SOCKS proxy reports: Network unreachable");
          case 4:
            throw new IOException("External SOCKS proxy reports: Host unreachable");
          case 5:
            throw new IOException("External SOCKS proxy reports: Connection refused");
          case 6:
            throw new IOException("External SOCKS proxy reports: TTL expired");
          case 7:
            throw new IOException("External SOCKS proxy reports: Command not supported");
          case 8:
            throw new IOException("External SOCKS proxy reports: Address type not supported");
          case 9:
            throw new IOException("External SOCKS proxy reports: unknown error: " + response);
          default:
            throw new IOException("External SOCKS proxy rejected connection with status: " + response);
        }
      }

      // Reserved byte
      in.readUnsignedByte();
      int bndType;
      // The bound address must be consumed even though it is unused. That leaves the returned
      // socket positioned at the first relayed byte.
      switch (bndType = in.readUnsignedByte())
      {
        case 1:
          // four bytes of IPv4 bound address are read and ignored
          in.readUnsignedByte();
          in.readUnsignedByte();
          in.readUnsignedByte();
          in.readUnsignedByte();
          break;

        case 3:
          // first byte gives count of bytes in BND.ADDR
          int n = in.readUnsignedByte();

          // next is BND.ADDR... ignored.
          for (int i = 0; i < n; i++)
          {
            in.readUnsignedByte();
          }
          break;

        case 4:
          // 16 bytes of ipv6 address. just do a bunch of excess reads
          // to get rid of it.
          for (int i = 0; i < 16; i++)
          {
            in.readUnsignedByte();
          }
          break;

        default:
          // An unknown type has no known length, so the reply cannot be skipped and the connection
          // is unusable.
          throw new IOException("Unsupported address type in connect reply: " + bndType);
      }

      // Bound port, ignored
      in.readUnsignedShort();

      return proxySocket;
    }
    catch (Throwable e)
    {
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (IOException ignored)
        {
        }
      }
      // Checked exceptions such as IOException leave connect unchanged but undeclared. Callers
      // must therefore catch Exception or Throwable to handle them.
      throw rethrow(e);
    }
  }

  /**
   * Opens the connection to the SOCKS proxy used in the <code>connect</code> method.
   * Sub-classes may override this to supply a different <code>AddressConnector</code>.
   */
  protected AddressConnector openProxySocket(String localServer, InetAddress proxyAddress, String hostName, int port)
  {
    // The default ignores localServer and hostName and connects straight to the proxy.
    return new AddressConnector(proxyAddress, port);
  }

  private String getPassword()
  {
    return password;
  }

  public final void setPassword(String password)
  {
    this.password = password;
  }

  private String getUsername()
  {
    return username;
  }

  public final void setUsername(String username)
  {
    this.username = username;
  }

  private InetAddress getProxyAddress()
  {
    return proxyAddress;
  }

  private void setProxyAddress(InetAddress proxyAddress)
  {
    this.proxyAddress = proxyAddress;
  }

  private int getProxyPort()
  {
    return proxyPort;
  }

  private void setProxyPort(int proxyPort)
  {
    this.proxyPort = proxyPort;
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // Erasure makes this cast a no-op, so the original throwable is thrown. Returning
    // RuntimeException lets callers write "throw rethrow(e)" so the branch ends for the compiler.
    throw (T) thrown;
  }
}
