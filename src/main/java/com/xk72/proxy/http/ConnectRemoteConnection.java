package com.xk72.proxy.http;

import com.app.proxy.Fields;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.relay.ProxyConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The remote side of a CONNECT tunnel: a connection to host and port that the client's bytes are
 * relayed over. Through an HTTP(S) upstream proxy the tunnel is first opened with a CONNECT
 * request to that proxy; when the proxy answers with anything but 200 (for example 407 asking for
 * credentials), the answer is handed back to the client and the next CONNECT on the same client
 * connection goes on over this connection.
 */
public class ConnectRemoteConnection extends HttpRemoteConnection {
    /** The streams the tunnel's bytes use (for TLS, the decrypted streams). */
    protected ConnectionInput input;
    protected HttpRequestWriter output;
    /** The TLS socket over the tunnel, when the connection is secured. */
    protected Socket sslSocket;
    /** An upstream proxy has not yet accepted the CONNECT: its negotiation goes on. */
    protected boolean tunnelInProgress;
    private ProxySettings settings = new ProxySettings();

    /**
     * The event is not used here. The socket is opened in processEvent.
     */
    public ConnectRemoteConnection(ProxyConnector connector, ProxyEvent event) {
        super(connector);
    }

    /**
     * Whether the event needs another tunnel than this one.
     */
    public boolean needsTunnel(ProxyEvent event) {
        return super.needsNewConnection(event);
    }

    @Override
    public boolean needsNewConnection(ProxyEvent event) {
        return needsTunnel(event);
    }

    /**
     * Opens the tunnel for the event: connects (unless an upstream proxy negotiation is going on
     * over this connection) and, through an HTTP(S) upstream proxy, asks it to CONNECT.
     */
    @Override
    public void processEvent(ProxyEvent event) throws ProxyException, IOException {
        // While a refused negotiation is pending, the socket is kept, so the client's next CONNECT
        // (for example with credentials after a 407) reaches the same proxy connection.
        if (!(tunnelInProgress && isConnected())) {
            connect(event);
        }
        String proxyType = getProxyType();
        // With no upstream proxy, or with SOCKS, the socket is already the tunnel, so no CONNECT
        // request is sent.
        if (proxyType != null && !"socks".equals(proxyType)) {
            negotiateTunnel(event);
        } else {
            tunnelInProgress = false;
        }
        // Not reached when negotiateTunnel throws, so the tunnel streams are set only once the
        // tunnel is open.
        input = reader;
        output = writer;
    }

    private void negotiateTunnel(ProxyEvent event) throws ProxyException, IOException {
        HttpFields request = new HttpFields();
        int port = event.getPortOrDefault();
        request.setConnect(event.getHost(), port, "HTTP/1.1");
        request.addField(HttpConstants.HOST, event.getHost() + ":" + port);
        Fields clientHeader = event.getRequestHeader();
        // The client's own Proxy-Authorization is forwarded only for a CONNECT request. Otherwise
        // the configured upstream credentials are added.
        String clientAuthorization = clientHeader != null && HttpConstants.METHOD_CONNECT.equals(event.getMethod())
                ? clientHeader.getField(HttpConstants.PROXY_AUTHORIZATION) : null;
        if (clientAuthorization != null) {
            request.addField(HttpConstants.PROXY_AUTHORIZATION, clientAuthorization);
        } else {
            BasicAuthHandler.addBasicAuthorization(connector, getProxyType(), request);
        }
        writer.writeFields(request, false);
        writer.flush();

        reader.beginMessage();
        // On success only the header is read: the bytes after it belong to the tunnel.
        HttpFields response = reader.readHeaders();
        if (response.getResponseStatus() == HttpConstants.HTTP_OK) {
            tunnelInProgress = false;
            return;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(response.toByteArray());
        // The body of the refusal is read by its Content-Length, so the connection is left at the
        // proxy's next answer. A body cut short ends the copy early.
        long length = response.getLongField(HttpConstants.CONTENT_LENGTH);
        byte[] buffer = new byte[4096];
        while (length > 0) {
            // The cast fits, since the count is at most the buffer size.
            int n = reader.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0) {
                break;
            }
            answer.write(buffer, 0, n);
            length -= n;
        }
        // Set before throwing, so the next processEvent reuses this connection instead of
        // connecting again.
        tunnelInProgress = true;
        throw new ExternalProxyNegotiationException(answer.toByteArray());
    }

    /**
     * Sets what the client and this connection agreed on for the tunnel (such as ALPN protocols).
     */
    public void bindChannel(ProxyEvent event, ProxySettings settings) throws ProxyException, IOException {
        this.settings = settings;
    }

    /**
     * The settings given to bindChannel.
     */
    public ProxySettings identityHash() {
        return settings;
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
    protected Socket getReadSocket() {
        // Once TLS is set up, reads go through the TLS socket.
        return sslSocket != null ? sslSocket : super.getReadSocket();
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable() && (sslSocket == null || !sslSocket.isClosed());
    }

    @Override
    public void close() throws IOException {
        // The fields are cleared first, and super.close runs even when closing the TLS socket
        // fails.
        Socket s = sslSocket;
        sslSocket = null;
        input = null;
        output = null;
        try {
            if (s != null) {
                s.close();
            }
        } finally {
            super.close();
        }
    }

    /**
     * The upstream proxy refused the CONNECT; getBuffer holds its answer, to send to the client.
     */
    public static class ExternalProxyNegotiationException extends ProxyException {
        private static final long serialVersionUID = 1L;
        private final byte[] buffer;

        public ExternalProxyNegotiationException(byte[] buffer) {
            super("External proxy did not accept the CONNECT request");
            this.buffer = buffer;
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }
}
