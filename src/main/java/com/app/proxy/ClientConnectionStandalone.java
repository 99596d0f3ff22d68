/*
 * Serves a remote side from a fixed reader and writer. It reports itself connected and available
 * until close, never asks for another connection, and refuses to reconnect. close only clears the
 * open flag and does not close the streams.
 */
package com.app.proxy;

import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A remote side made of given streams instead of a socket, for relaying exchanges that were
 * recorded elsewhere (for example read from a packet capture). It cannot be opened again.
 */
public class ClientConnectionStandalone implements CloseHandler {
    private final InetAddress remoteAddress;
    private final String name;
    private final ConnectionInput input;
    private final HttpRequestWriter output;
    /**
     * volatile so that a close on one thread is seen by isConnected and isAvailable on others.
     */
    private volatile boolean open = true;

    public ClientConnectionStandalone(InetAddress remoteAddress, String name, ConnectionInput input, HttpRequestWriter output) {
        this.remoteAddress = remoteAddress;
        this.name = name;
        this.input = input;
        this.output = output;
    }

    @Override
    public boolean isPipelined() {
        return false;
    }

    @Override
    public boolean isMultiplexed() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return open;
    }

    @Override
    public boolean isAvailable() {
        return open;
    }

    /** Every exchange goes over these streams. */
    @Override
    public boolean needsOtherConnection(ProxyEvent event) {
        return false;
    }

    @Override
    public void reconnect(ProxyEvent event) throws IOException {
        throw new IOException("Cannot reconnect a standalone connection");
    }

    @Override
    public void recordStreamDetails(ProxyEvent event) {
        // Fills the remote address only when the event has none, so an address already set on the
        // event is kept.
        if (remoteAddress != null && event.getRemoteAddress() == null) {
            event.setRemoteAddress(remoteAddress);
        }
    }

    @Override
    public void flushOutput() throws IOException {
        output.flush();
    }

    @Override
    public HttpRequestWriter getStream() {
        return output;
    }

    @Override
    public ConnectionInput getEndpoint() {
        return input;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public String toString() {
        // Falls back to a fixed label when no name was given.
        return name != null ? name : "standalone connection";
    }
}
