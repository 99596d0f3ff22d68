/*
 * Names the pool threads used for throttled datagram sends and makes them daemon, so queued sends
 * alone do not keep the JVM running.
 */
package com.xk72.proxy.forwarding;

import java.util.concurrent.ThreadFactory;

final class DatagramThreadFactory implements ThreadFactory
{
    private DatagramForwardingProxyServer server;

    DatagramThreadFactory(DatagramForwardingProxyServer server)
    {
    }

    @Override
    public final Thread newThread(Runnable r)
    {
        Thread thread = new Thread(r, "Datagram forwarder - throttled");
        thread.setDaemon(true);
        return thread;
    }
}
