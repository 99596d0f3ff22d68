/*
 * Opens a plain TCP tunnel to a fixed host and port, relays bytes both ways and fires the usual
 * transaction events. ConnectTask drives it. First, connect fills a fresh ProxyEvent, fires the
 * connect-time callbacks, resolves the host when needed and returns the socket. Then relay runs
 * two copiers on that socket until either side stops, reports any response-side error and fires
 * the closing callbacks. host and port must be set before a task runs; ConnectTask reads them
 * directly.
 */
package com.xk72.proxy.forwarding;

import com.app.proxy.ConnectionState;
import com.app.proxy.ProxyConnection;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.dns.DnsResolver;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.StreamCopier;
import com.xk72.proxy.relay.ClientConnection;
import com.xk72.proxy.relay.RequestStreamCopier;
import com.xk72.proxy.relay.ResponseCopier;
import lombok.SneakyThrows;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

public final class ConnectProxy extends ClientConnection
{
    String host;
    int port;
    
    public ConnectProxy()
    {
        setReuseConnections(true);
    }
    
    @Override
    protected final ConnectionState createHandler()
    {
        return new ConnectTask(this, this);
    }
    
    private String getHost()
    {
        return host;
    }
    
    public final void setHost(String host)
    {
        this.host = host;
    }
    
    private int getTargetPort()
    {
        return port;
    }
    
    public final void setPort(int port)
    {
        this.port = port;
    }
    
    /**
     * Marks the event as a socket CONNECT to host:port, then fires connect, request-address,
     * request-URL and connecting events in that order, so listeners see the target before the
     * connection attempt.
     */
    public static Socket connect(ProxyEvent proxyEvent, ProxyConnection conn, String host, int port) throws java.io.IOException
    {
        ClientConnection connection = (ClientConnection) proxyEvent.getSource();

        proxyEvent.setStartTime(new Date());
        proxyEvent.initWithClientConnection(null, conn);
        connection.fireTransactionConnect(proxyEvent);

        proxyEvent.setMethod("CONNECT");
        proxyEvent.setProtocol("socket");
        proxyEvent.setHost(host);
        proxyEvent.setPort(port);

        connection.fireReceivedRequestAddress(proxyEvent);
        connection.fireReceivedRequestURL(proxyEvent);
        connection.fireConnectingToRemote(proxyEvent);

        // resolve the host address
        if (proxyEvent.getRemoteAddress() == null)
        {
            // Resolution happens only when nothing earlier set a remote address; the finally
            // records the DNS time even when resolve throws.
            long dnsStart = System.currentTimeMillis();
            try
            {
                proxyEvent.setRemoteAddress(DnsResolver.resolve(proxyEvent.getHost()));
            }
            finally
            {
                proxyEvent.setDnsDuration(System.currentTimeMillis() - dnsStart);
            }
        }

        // A zero remote port means none was set, so the requested port is used; for example, a
        // request to port 443 with no override connects to 443.
        if (proxyEvent.getRemotePort() == 0)
            proxyEvent.setRemotePort(proxyEvent.getPort());
        return connection.connect(proxyEvent.getProtocol(),
                proxyEvent.getRemoteAddress(),
                proxyEvent.getHost(),
                proxyEvent.getRemotePort());
    }
    
    /**
     * SneakyThrows lets the checked stream error below escape without a throws clause.
     */
    @SneakyThrows
    public static void relay(ProxyEvent proxyEvent, ProxyConnection conn, Socket socket)
    {   ClientConnection connection = (ClientConnection) proxyEvent.getSource();
        OutputStream localOut = conn.getTarget();
        ConnectionInput localIn = conn.getSource();

        OutputStream remoteOut = socket.getOutputStream();
        InputStream remoteIn = socket.getInputStream();

        StreamCopier requestCopier = new RequestStreamCopier(localIn, remoteOut, connection, proxyEvent);
        StreamCopier responseCopier = new ResponseCopier(remoteIn, localOut, connection, proxyEvent);
        requestCopier.start();
        responseCopier.start();

        // Waits up to 100 ms on each copier in turn until either one is no longer active, so the
        // tunnel ends as soon as one direction finishes; interrupts are ignored and the loop
        // simply checks again.
        synchronized (responseCopier)
        {
            synchronized (requestCopier)
            {
                while (responseCopier.isActive() && requestCopier.isActive())
                {
                    try
                    {
                        responseCopier.wait(100L);
                    }
                    catch (InterruptedException ignore)
                    {
                    }

                    try
                    {
                        requestCopier.wait(100L);
                    }
                    catch (InterruptedException ignore)
                    {
                    }
                }
            }
        }
        // Both copiers are stopped once either finishes, so the other direction is cut off as
        // well.
        responseCopier.stop();
        requestCopier.stop();

        // handle whatever error might have occurred
        Exception streamErr = responseCopier.getError();
        // Only the response copier's error is examined. It is always reported to listeners, but
        // rethrown only if no response bytes were recorded, so a tunnel that already delivered
        // data still goes on to the completion events.
        if (streamErr != null)
        {
            proxyEvent.setException(streamErr);
            connection.fireTransactionException(proxyEvent);

            if (proxyEvent.getResponseSize() == 0)
                throw streamErr;
        }

        // clear the receiving buffer and flush the streams to both ends
        proxyEvent.setReceivingBuffer(null);
        proxyEvent.setReceivingBufferLength(0);

        // Callbacks run in order: request received, response received, complete, with flushes
        // between them; a forwarded socket has no headers, so no header events.
        connection.fireReceivedRequest(proxyEvent);
        // Flushes any bytes still buffered toward the remote before the response-side events fire.
        remoteOut.flush();

        proxyEvent.setEndTime(new Date());
        proxyEvent.setReceivingBuffer(null);
        proxyEvent.setReceivingBufferLength(0);

        connection.fireReceivedResponse(proxyEvent);
        localOut.flush();

        connection.fireTransactionComplete(proxyEvent);
    }
}
