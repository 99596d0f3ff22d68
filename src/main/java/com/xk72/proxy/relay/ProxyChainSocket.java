package com.xk72.proxy.relay;

import com.app.proxy.AddressConnector;
import com.xk72.proxy.socks.SocksClient;

import java.net.InetAddress;

/**
 * SOCKS connector that leaves the creation of its connections to the proxy
 * handler.
 */
final class ProxyChainSocket extends SocksClient
{
    /**
     * Set once by the constructor and used for every socket created.
     */
    private ProxyConnector connector;

    ProxyChainSocket(ProxyConnector handler, InetAddress remoteAddr, int remotePort)
    {
        super(remoteAddr, remotePort);
        this.connector = handler;
    }

    /**
     * The socket to the SOCKS proxy is made by the handler's createConnection (so throttling
     * applies), with the same method, address, host and port.
     */
    @Override
    protected final AddressConnector openProxySocket(String method, InetAddress connectAddr, String remoteHost, int remotePort)
    {
        return connector.createConnection(method, connectAddr, remoteHost, remotePort);
    }
}
