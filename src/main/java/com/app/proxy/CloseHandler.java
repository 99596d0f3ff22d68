package com.app.proxy;

import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;

import java.io.IOException;

/**
 * The remote side of a transaction: a connection to a server (or an upstream proxy, or one
 * stream of an HTTP/2 connection) that requests are written to and responses read from.
 */
public interface CloseHandler {
    /** Whether several requests may be written before their responses are read. */
    boolean isPipelined();

    /** Whether requests share the connection concurrently (HTTP/2 streams). */
    boolean isMultiplexed();

    /**
     * True while the connection is open; isAvailable may still be false.
     */
    boolean isConnected();

    /** Whether the connection can still carry a request. */
    boolean isAvailable();

    /**
     * True when the event cannot be sent over this connection.
     */
    boolean needsOtherConnection(ProxyEvent event);

    /** Opens the connection again for the event after the remote side closed it. */
    void reconnect(ProxyEvent event) throws ProxyException, IOException;

    /** Copies the connection's details (addresses, ports, attributes) to the event. */
    void recordStreamDetails(ProxyEvent event);

    /** Marks the end of the request written to the connection. */
    void flushOutput() throws IOException;

    /** The request output to the remote side. */
    HttpRequestWriter getStream();

    /** The response input from the remote side. */
    ConnectionInput getEndpoint();

    /**
     * Ends the connection; afterwards isConnected returns false.
     */
    void close() throws IOException;
}
