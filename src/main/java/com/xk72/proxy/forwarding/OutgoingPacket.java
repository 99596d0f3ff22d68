/*
 * One queued datagram send on the throttled path. The constructor copies the datagram out of the
 * caller's buffer. Later, run waits on the server's delay throttle and bandwidth counter and then
 * sends. Send errors are logged and the packet is dropped.
 */
package com.xk72.proxy.forwarding;

import com.xk72.throttle.BandwidthThrottle;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Level;

public final class OutgoingPacket implements Runnable
{
    private final DatagramChannel channel;
    private final SocketAddress address;
    private final byte[] data;
    private final boolean fromServer;

    private DatagramForwardingProxyServer server;
    public OutgoingPacket(DatagramForwardingProxyServer server, DatagramChannel channel, SocketAddress address, ByteBuffer contents, boolean fromServer)
    {
        this.server = server;
        this.channel = channel;
        this.address = address;
        // The copy is needed because the selector loop reuses its buffer for the next receive
        // before this task runs; after flip, the limit equals the datagram length.
        this.data = new byte[contents.limit()];
        contents.get(this.data);
        this.fromServer = fromServer;
    }

    private void send() throws IOException
    {
        // The flag is read again at send time, so a packet queued before throttling was turned off
        // is sent without pacing.
        if (server.throttled)
        {
            server.throttle.throttleDelay();

            BandwidthThrottle counter;
            // fromServer true charges the download counter, false the upload counter; both reserve
            // and pace by the packet's byte count.
            if (fromServer)
                counter = server.downloadCounter;
            else
                counter = server.uploadCounter;

            counter.reserve(data.length);
            counter.pace(data.length, System.currentTimeMillis());
        }
        channel.send(ByteBuffer.wrap(data), address);
    }

    @Override
    public final void run()
    {
        try
        {
            send();
        }
        catch (IOException e)
        {
            DatagramForwardingProxyServer.logger.log(Level.WARNING, e.toString(), e);
        }
    }
}
