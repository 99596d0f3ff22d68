/*
 * Runs one tunnel per client connection: it builds an event, connects through ConnectProxy and
 * relays, turning any failure into a transaction-exception event. The client connection is closed
 * in every case, and an error while closing it is ignored.
 */
package com.xk72.proxy.forwarding;

import com.app.proxy.ProxyConnection;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.relay.ClientConnection;
import com.xk72.proxy.relay.ConnectionHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

public final class ConnectTask extends ConnectionHandler
{
    private ConnectProxy proxy;
    
    public ConnectTask(ConnectProxy proxy, ClientConnection proxyHandler)
    {
        super(proxyHandler);
        this.proxy = proxy;
    }
    
    @Override
    public final void handle(ProxyConnection conn)
    {
        try
        {   ProxyEvent proxyEvent = new ProxyEvent(server);
            // try-with-resources closes the remote socket whether relay returns or throws; a
            // failure inside connect itself also lands in the catch below.
            try (Socket socket = ConnectProxy.connect(proxyEvent, conn, proxy.host, proxy.port))
            {
                ConnectProxy.relay(proxyEvent, conn, socket);
            }
            catch (Exception e)
            {
                proxyEvent.setTransactionEndIfUnset(new Date());
                proxyEvent.setException(e);
                server.fireTransactionException(proxyEvent);
            }
        }
        finally
        {
        	try
        	{
        		conn.close();
        	}
        	catch(IOException ex)
        	{
        		
        	}   
        }
    }
}
