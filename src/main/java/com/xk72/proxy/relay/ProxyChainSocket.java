package com.xk72.proxy.relay;

import com.app.proxy.AddressConnector;
import com.xk72.proxy.socks.SocksConnector;

import java.net.InetAddress;

/**
 * SOCKS connector that leaves the creation of its connections to the proxy
 * handler.
 */
final class ProxyChainSocket extends SocksConnector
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
     * Every connection this SOCKS connector opens goes through the handler's connect, with the
     * same method, address, host and port.
     */
    @Override
    protected final AddressConnector createSocket(String method, InetAddress connectAddr, String remoteHost, int remotePort)
    {
        return connector.connect(method, connectAddr, remoteHost, remotePort);
    }
}
