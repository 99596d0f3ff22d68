/*
 * Each instance owns one datagram channel that talks to the target for a single client address.
 * The server's selector loop calls relayToTarget with a datagram it has just read from that
 * client, and calls relayFromTarget when this session's channel becomes readable. Both directions
 * either send at once or, when throttling is on, hand a copied packet to the server's executor.
 * Both also stamp lastActivity, which the server's idle sweep compares against its timeout.
 */
package com.xk72.proxy.forwarding;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Relays the datagrams between one client address and the target address
 */
public final class ClientSession
{
    private final DatagramChannel channel;
    private final SocketAddress clientAddress;
    private final SocketAddress targetAddress;
    /**
     * Milliseconds of the last relay in either direction; the server calls relayToTarget right
     * after creating a session, so it is set before the first sweep.
     */
    private long lastActivity;
    private DatagramForwardingProxyServer server;

    public ClientSession(DatagramForwardingProxyServer server, DatagramChannel channel, SocketAddress clientAddress, SocketAddress targetAddress)
    {
        this.server = server;
        this.channel = channel;
        this.clientAddress = clientAddress;
        this.targetAddress = targetAddress;
    }

    public final void relayFromTarget(ByteBuffer buffer) throws IOException
    {
        // read from the target
        buffer.clear();
        channel.receive(buffer);
        // flip sets the limit to the bytes received and the position to zero, so the send or copy
        // below covers exactly this datagram.
        buffer.flip();

        // relay to the client
        if (server.throttled)
            server.execute(new OutgoingPacket(server, server.channel, clientAddress, buffer, false));
        else
            server.channel.send(buffer, clientAddress);

        lastActivity = System.currentTimeMillis();
    }

    public final void relayToTarget(ByteBuffer buffer) throws IOException
    {
        // the buffer holds the data received from the client
        buffer.flip();
        
        // relay to the server
        if (server.throttled)
        	server.execute(new OutgoingPacket(server, channel, targetAddress, buffer, true));
        else
        	channel.send(buffer, targetAddress);

        lastActivity = System.currentTimeMillis();
    }

    public final void close() throws IOException
    {
        channel.close();
    }

    public final long getLastActivity()
    {
        return lastActivity;
    }

    public final SocketAddress getClientAddress()
    {
        return clientAddress;
    }
}
