package com.app.proxy;

import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A remote connection over one socket, carrying one HTTP/1 request at a time. It is opened for the
 * first event (processEvent) and may be reused for later events to the same target.
 */
public abstract class SocketRemoteConnection implements CloseHandler {
    /** The socket as opened (to the server or to an upstream proxy). */
    protected Socket socket;
    /** The socket the streams come from. */
    protected Socket activeSocket;
    /**
     * Set by connect, together with the socket and streams.
     */
    protected InetAddress remoteAddress;
    protected int remotePort;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected ConnectionInput reader;
    protected HttpRequestWriter writer;

    /** Opens the connection for the event and sets socket, streams, reader and writer. */
    public abstract void connect(ProxyEvent event) throws ProxyException, IOException;

    /** Returns true when the event needs another connection than this one. */
    public abstract boolean needsNewConnection(ProxyEvent event);

    /** Copies the connection's details (addresses, ports, attributes) to the event. */
    @Override
    public abstract void recordStreamDetails(ProxyEvent event);

    public abstract boolean isSecure();

    /** Opens the connection for the event. */
    public void processEvent(ProxyEvent event) throws ProxyException, IOException {
        // Subclasses may override this to do more around connect.
        connect(event);
    }

    /** Opens the connection again (or for the first time) for the event. */
    @Override
    public void reconnect(ProxyEvent event) throws ProxyException, IOException {
        // Closing first releases both sockets, so connect always starts from nothing.
        close();
        processEvent(event);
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
        // True only after connect, and until close or a remote close of the opened socket.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Whether the connection is open in both directions.
     */
    @Override
    public boolean isAvailable() {
        Socket s = getReadSocket();
        // Both the opened socket and the read socket are checked, and no direction may be shut
        // down.
        return isConnected() && s != null && !s.isClosed() && !s.isInputShutdown() && !s.isOutputShutdown();
    }

    /**
     * The socket that getEndpoint reads from.
     */
    protected Socket getReadSocket() {
        // Subclasses may return another socket when the reads come from a different layer.
        return activeSocket;
    }

    /**
     * Same as needsNewConnection: true when the event needs another connection.
     */
    @Override
    public boolean needsOtherConnection(ProxyEvent event) {
        return needsNewConnection(event);
    }

    @Override
    public void flushOutput() throws IOException {
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public HttpRequestWriter getStream() {
        return writer;
    }

    @Override
    public ConnectionInput getEndpoint() {
        return reader;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public InetAddress getLocalAddress() {
        return activeSocket != null ? activeSocket.getLocalAddress() : null;
    }

    @Override
    public void close() throws IOException {
        // Fields are cleared before closing, so the connection reads as not connected even if
        // close throws, and a second close does nothing.
        Socket s = socket;
        Socket a = activeSocket;
        socket = null;
        activeSocket = null;
        try {
            // A socket layered on top is closed first; the opened socket closes in finally even if
            // that fails.
            if (a != null && a != s) {
                a.close();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    protected static boolean matches(String a, String b) {
        // Null-safe equality: two nulls match.
        return a == null ? b == null : a.equals(b);
    }

    protected static boolean matches(InetAddress a, InetAddress b) {
        return a == null ? b == null : a.equals(b);
    }
}
