/*
 * Runs one client connection of an HTTP proxy. It reads requests in a loop and sends each down one
 * of three paths: a plain or HTTPS-scheme request relayed over a reusable remote connection, a
 * CONNECT tunnel, or a WebSocket upgrade. Listener events go to the server as each step completes.
 * In a CONNECT tunnel the first bytes are peeked to choose between an HTTP/2 handler, intercepting
 * HTTP/1 requests one by one, or copying raw bytes both ways. The fields currentEvent and
 * clientConnection are shared by every method and replaced as each transaction starts. A
 * ConnectionGuard marks the client stream in use around reads and tracks which remote connection
 * is current.
 */
package com.xk72.proxy.http;

import com.evtavia.amf.AuthScheme;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.charles.lib.BNFParser;
import com.xk72.charles.lib.UrlUtil;
import com.app.proxy.Fields;
import com.app.proxy.CloseHandler;
import com.app.proxy.ProxyAbortException;
import com.app.proxy.ProxyDenyException;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyEventStatus;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.Http2StreamConnection;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.io.StreamCopier;
import com.xk72.proxy.relay.RequestStreamCopier;
import com.xk72.proxy.relay.ResponseCopier;
import com.xk72.proxy.relay.ConnectionHandler;
import com.xk72.proxy.ssl.SslConnection;
import com.xk72.proxy.websocket.ExtensionParser;
import com.xk72.proxy.websocket.RequestWebSocketCopier;
import com.xk72.proxy.websocket.ResponseWebSocketCopier;
import com.xk72.proxy.websocket.WebSocketExtension;
import com.xk72.throttle.ProxyAbortIOException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Its protected and public non-final methods (protocolForPort, createNegotiation,
 * newRemoteConnection, failOnSocketException, keepClientConnection, handleIOFailure,
 * rethrowIoError, readRequestLine, parseRequestUrl, onRequestParsed) are the points a subclass can
 * override to change how CONNECT tunnels and request lines are handled.
 */
public class AbstractHttpProxyHandler extends ConnectionHandler implements AuthScheme {
    /**
     * ALPN protocol id compared by isSupportedAlpnProtocol; with h2Protocol it forms the pair of
     * ids that the ALPN list in connectThrough may keep.
     */
    private static String http11Protocol;

    static {
        // The static fields declared below the block get their only values here, so they are all
        // set before any instance exists.
        AbstractHttpProxyHandler.http11Protocol = "http/1.1";
        AbstractHttpProxyHandler.h2Protocol = "h2";
        LOG = Logger.getLogger("com.xk72.proxy.http.HttpProxyHandler");
        // Name of an event attribute. When the CONNECT event carries it, each tunnelled request
        // takes its host from the Host header instead of the CONNECT target.
        AbstractHttpProxyHandler.hostNameIsRawKey = "HttpProxyHandler.HOST_NAME_IS_RAW";
        // The HTTP/2 client connection preface, used by startsWithHttp2Preface to spot HTTP/2 data
        // arriving inside a CONNECT tunnel.
        http2Preface = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(Charset.forName("UTF-8"));
    }

    private static String h2Protocol;
    private static final Logger LOG;
    private static String hostNameIsRawKey;
    /**
     * Transaction now being handled. It is replaced for every new request, and reportError and
     * every fire call read it, so it must point at the request in progress when an exception
     * escapes.
     */
    protected ProxyEvent currentEvent;
    /**
     * Set in handleClient and possibly swapped by keepClientConnection after a CONNECT channel is
     * bound. All later reads, writes and the final close go through whichever value it holds.
     */
    private com.app.proxy.ProxyConnection clientConnection;
    private static final byte[] http2Preface;

    public AbstractHttpProxyHandler(final com.xk72.proxy.relay.ClientConnection server) {
        super(server);
    }

    /**
     * Entry point with no earlier remote connection to reuse.
     */
    @Override
    public final void handle(final com.app.proxy.ProxyConnection connection) {
        this.handleClient(connection, null);
    }

    /**
     * Keep-alive loop for one client. Each pass reads a request, dispatches it, and keeps the
     * remote connection that comes back. A null remote connection ends the loop, and so does EOF
     * or a true result from markInUse. Exceptions that escape are turned into error responses and
     * events by the catch clauses at the end. The client connection is closed in every case.
     */
    public final void handleClient(final com.app.proxy.ProxyConnection connection, CloseHandler remoteConnection) {
        this.currentEvent = new ProxyEvent(this.server);
        this.clientConnection = connection;
        // Wraps the client connection; the dispatch methods register the current remote connection
        // with it through setHandler.
        final ConnectionGuard connectionGuard = new ConnectionGuard(connection);
        try {
            this.currentEvent.initWithClientConnection(connectionGuard, connection);
            try {
                while (true) {
                    try {
                        // A true result ends the loop before any bytes are read.
                        if (connectionGuard.markInUse(true)) {
                            break;
                        }
                        // readRequest sets the start time; reportError later uses that time to
                        // tell whether a request was ever received.
                        this.readRequest(this.currentEvent, connection.getSource());
                    } catch (EOFException ex) {
                        break;
                    } finally {
                        // Runs whether the read succeeded or threw, so the guard is never left
                        // marked in use.
                        connectionGuard.release();
                    }
                    // For CONNECT the returned string is the authority, such as "example.com:443";
                    // otherwise it is the request target.
                    final String s = this.readRequestLine(this.currentEvent);
                    if (this.currentEvent.getMethod().equals("CONNECT")) {
                        // Splitting at the last colon keeps a bracketed IPv6 host whole:
                        // "[::1]:8443" gives host "[::1]" and port 8443, and "example.com:443"
                        // gives "example.com" and 443.
                        final int lastIndex = s.lastIndexOf(':');
                        if (lastIndex == -1) {
                            throw new ProxyException("CONNECT request didn't include a port: " + s);
                        }
                        final String host = s.substring(0, lastIndex);
                        // The text after the colon must be a decimal number.
                        final int port = Integer.parseInt(s.substring(lastIndex + 1));
                        this.currentEvent.setHost(host);
                        this.currentEvent.setPort(port);
                        // The default port starts equal to the requested one; connectThrough may
                        // replace it with the default for the protocol guessed from the port.
                        this.currentEvent.setDefaultPort(port);
                        // connectThrough returns a non-null connection only after an external
                        // proxy negotiation reply, so in every other case the loop ends after the
                        // tunnel.
                        remoteConnection = this.connectThrough(remoteConnection, connectionGuard);
                    } else {
                        // Absolute-form targets are parsed directly; parseRequestUrl decides what
                        // to do with origin-form ones.
                        this.parseRequestUrl(this.currentEvent, s);
                        // Order of events: address, then the onRequestParsed hook, then URL, then
                        // header. The tunnelled path in processTunnelledRequest follows the same
                        // order.
                        this.server.fireReceivedRequestAddress(this.currentEvent);
                        this.onRequestParsed(this.currentEvent);
                        this.server.fireReceivedRequestURL(this.currentEvent);
                        try {
                            // A ProxyDenyException thrown anywhere in this block gets a 403 here,
                            // which lets the client connection stay open for the next request.
                            this.server.fireReceivedRequestHeader(this.currentEvent);
                            final String protocol = this.currentEvent.getProtocol();
                            // The "http" and "ws" schemes go over an HttpRemoteConnection. Any
                            // other scheme must pass isHttpsScheme and then uses an SslConnection;
                            // if it fails that test, a ProxyException ends the connection with a
                            // 503.
                            if (!"http".equals(protocol) && !"ws".equals(protocol)) {
                                if (!ProtobufSupport.isHttpsScheme(this.currentEvent.getProtocol())) {
                                    throw new ProxyException("Unsupported protocol \"" + this.currentEvent.getProtocol() + "\" in request \"" + s + "\"");
                                }
                                remoteConnection = this.serveOverConnection(this.selectHttpConnection(this.currentEvent, remoteConnection), connectionGuard);
                            } else {
                                remoteConnection = this.serveOverConnection(this.selectReusedConnection(this.currentEvent, remoteConnection), connectionGuard);
                            }
                        } catch (ProxyDenyException ex) {
                            // The request body is read and discarded so the next request on the
                            // stream starts at a header. The result says whether the client
                            // connection must close.
                            final boolean drainRequestBody = this.drainRequestBody(this.currentEvent.getRequestHeader(), connection.getSource());
                            // A 403 reported as a blocked transaction. Connection closing follows
                            // the drain result.
                            this.reportError(ex, 403, "deny", false, drainRequestBody, true);
                            if (drainRequestBody) {
                                break;
                            }
                        }
                    }
                    // A non-null remote connection means the last exchange left something to
                    // reuse. The next event is seeded from the previous one through
                    // initWithTransaction.
                    if (remoteConnection != null) {
                        final ProxyEvent previousEvent = this.currentEvent;
                        this.currentEvent = new ProxyEvent(this.server);
                        this.currentEvent.initWithTransaction(connectionGuard, previousEvent);
                    } else {
                        break;
                    }
                }
            } finally {
                // The last remote connection is always closed here. A close failure is only
                // logged, so the client-side cleanup below still runs.
                if (remoteConnection != null) {
                    try {
                        remoteConnection.close();
                    } catch (IOException ex) {
                        AbstractHttpProxyHandler.LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ex, ex);
                    }
                }
            }
        }
        catch (UnknownHostException ex) {
            // The ".externalproxy" key is chosen when the server sends this host and protocol
            // through an external proxy. handleError answers with a 503 and closes the client
            // connection. The java.net subclasses must be caught before SocketException and
            // IOException further down.
            this.handleError(ex, this.server.useExternalProxy(this.currentEvent.getHost(), this.currentEvent.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost");
        }
        catch (ConnectException ex) {
            // ConnectException and NoRouteToHostException share the "connect" error keys.
            this.handleError(ex, this.server.useExternalProxy(this.currentEvent.getHost(), this.currentEvent.getProtocol()) ? "connect.externalproxy" : "connect");
        }
        catch (NoRouteToHostException ex) {
            this.handleError(ex, this.server.useExternalProxy(this.currentEvent.getHost(), this.currentEvent.getProtocol()) ? "connect.externalproxy" : "connect");
        }
        catch (ProxyDenyException ex) {
            // A denial outside the inner try, for example during a CONNECT, always closes the
            // client connection.
            this.reportError(ex, 403, "deny", false, true, true);
        }
        catch (ProxyAbortException ex) {
            // No error response goes to the client; the event is fired as blocked.
            this.handleError(ex, null, true, true);
        }
        catch (ProxyAbortIOException ex) {
            // No error response goes to the client; the event is fired as an exception.
            this.handleError(ex, null, true, false);
        }
        catch (ProxyException ex) {
            // A 503 with no error key, reported to the client.
            this.handleError(ex);
        }
        catch (RemoteServerClosedConnectionException ex) {
            // The remote side closed, so no response is written to the client; only the exception
            // event fires.
            this.handleError(ex, null, true, false);
        }
        catch (SocketException ex) {
            // A reset from the peer counts as a normal end: end time, then a complete event, with
            // no error. isConnectionReset does not match "Broken pipe", so a SocketException with
            // that message gets a 503.
            if (this.isConnectionReset(ex)) {
                markTransactionEnd(this.currentEvent);
                this.server.fireTransactionComplete(this.currentEvent);
            } else {
                this.handleError(ex);
            }
        }
        catch (IOException ex) {
            // The IOException test also accepts "Broken pipe" as a normal end.
            if (this.isConnectionResetError(ex)) {
                markTransactionEnd(this.currentEvent);
                this.server.fireTransactionComplete(this.currentEvent);
            } else {
                this.handleError(ex);
            }
        }
        finally {
            try {
                // Closes whichever client connection is current, including one swapped in by
                // keepClientConnection. A failure here is ignored.
                this.clientConnection.close();
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Reads and discards the request body and returns whether the client connection must close.
     * The flag is true for HTTP below 1.1, or when reuse is off and Proxy-Connection is "Close".
     * Since && binds tighter than ||, the version test only applies when the fields are
     * HttpFields. A chunked body is read until ChunkedInputStream reports its end. Otherwise
     * Content-Length sets the count, and zero or less means nothing to read. For example, a length
     * of 2500 is read as 1024, 1024 and then 452 bytes.
     */
    private boolean drainRequestBody(final Fields fields, final com.xk72.proxy.io.ConnectionInput connectionInput) throws IOException {
        final HttpFields httpFields = (fields instanceof HttpFields) ? ((HttpFields) fields) : null;
        boolean closeConnection = httpFields != null && httpFields.getHttpVersion() < 1.1 || (!this.server.isReuseConnections() && fields.getField("Proxy-Connection") != null && fields.getField("Proxy-Connection").equalsIgnoreCase("Close"));
        final boolean chunked = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
        long length;
        InputStream input;
        if (chunked) {
            // Long.MAX_VALUE stands for no limit, so only the end of the chunked stream (-1) stops
            // the loop.
            length = Long.MAX_VALUE;
            input = new ChunkedInputStream(connectionInput);
        } else {
            input = connectionInput;
            length = fields.getLongField("Content-Length");
            if (length <= 0L) {
                return closeConnection;
            }
        }
        final byte[] buffer = new byte[1024];
        long total = 0L;
        while (total < length) {
            // The minimum is at most 1024, so the int cast keeps the value, and the last read
            // never goes past the body into the next request.
            final int read = input.read(buffer, 0, (int) Math.min(length - total, (long) buffer.length));
            // A stream that ends early just stops the drain; the close flag is still returned.
            if (read == -1) {
                return closeConnection;
            }
            total += read;
        }
        return closeConnection;
    }

    /**
     * A 503 with no error key, reported to the client, fired as an exception event.
     */
    private void handleError(final Exception ex) {
        this.handleError(ex, null);
    }

    private void handleError(final Exception ex, final String errorKey) {
        this.handleError(ex, errorKey, false, false);
    }

    private void handleError(final Exception ex, final boolean b) {
        this.handleError(ex, null, true, false);
    }

    /**
     * Every handleError path answers 503 and asks the client connection to close.
     */
    private void handleError(final Exception ex, final String errorKey, final boolean suppressClientReport, final boolean transactionFailed) {
        this.reportError(ex, 503, errorKey, suppressClientReport, true, transactionFailed);
    }

    /**
     * Returns early when no request has been read yet, since readRequest is what sets the start
     * time; a failure before any request then produces neither a response nor an event. The end
     * time is set before any reporting. The event goes to reportError only for failed (blocked)
     * transactions, and the event type follows transactionFailed.
     */
    private void reportError(final Exception ex, final int status, final String errorKey, final boolean suppressClientReport, final boolean closeConnection, final boolean transactionFailed) {
        if (this.currentEvent.getStartTime() == null) {
            return;
        }
        markTransactionEnd(this.currentEvent);
        if (!suppressClientReport) {
            this.clientConnection.reportError(transactionFailed ? this.currentEvent : null, status, errorKey, ex, closeConnection, this.server.isReuseConnections());
        }
        this.currentEvent.setException(ex);
        if (transactionFailed) {
            this.server.fireTransactionBlocked(this.currentEvent);
        } else {
            this.server.fireTransactionException(this.currentEvent);
        }
    }

    /**
     * A true needsNewConnection result closes the existing connection, and a false result keeps
     * it. After close, a connection that still reports isOpen is returned rather than being
     * replaced by a new HttpRemoteConnection.
     */
    private CloseHandler selectReusedConnection(final ProxyEvent proxyEvent, final CloseHandler remoteConnection) throws IOException {
        // The event is flagged as kept alive once a previous connection exists, even if that
        // connection is then replaced.
        if (remoteConnection != null) {
            proxyEvent.setKeptAlive(true);
            if (!remoteConnection.needsOtherConnection(proxyEvent)) {
                return remoteConnection;
            }
            remoteConnection.close();
            if (remoteConnection.isAvailable()) {
                return remoteConnection;
            }
        }
        // Reached for the first request on the client connection and whenever the old connection
        // was replaced.
        return new HttpRemoteConnection(this.server);
    }

    /**
     * A connection that is not alive is closed and replaced. For a live one, a true
     * needsNewConnection result leads to replacement, as in selectReusedConnection.
     */
    private CloseHandler selectHttpConnection(final ProxyEvent proxyEvent, final CloseHandler remoteConnection) throws IOException {
        if (remoteConnection != null && remoteConnection.isAvailable()) {
            proxyEvent.setKeptAlive(true);
            if (!remoteConnection.needsOtherConnection(proxyEvent)) {
                return remoteConnection;
            }
            remoteConnection.close();
            if (remoteConnection.isAvailable()) {
                return remoteConnection;
            }
        } else if (remoteConnection != null) {
            remoteConnection.close();
        }
        // Unlike HttpRemoteConnection, the TLS connection is built with the event.
        return new SslConnection(this.server, proxyEvent);
    }

    /**
     * Sends one request over the chosen connection and returns it if it can be reused, or null
     * otherwise. The guard is given the handler first so it tracks the connection during relay. A
     * connected handler records the new event's stream details; an unconnected one reconnects, and
     * a ConnectRemoteConnection is also bound with default settings. Every failure closes the
     * remote connection before rethrowing.
     */
    private CloseHandler serveOverConnection(final CloseHandler remoteConnection, final ConnectionGuard connectionGuard) throws ProxyException, IOException {
        connectionGuard.setHandler(remoteConnection);
        try {
            if (remoteConnection.isConnected()) {
                remoteConnection.recordStreamDetails(this.currentEvent);
            } else {
                remoteConnection.reconnect(this.currentEvent);
                if (remoteConnection instanceof ConnectRemoteConnection) {
                    ((ConnectRemoteConnection) remoteConnection).bindChannel(this.currentEvent, new ProxySettings());
                }
            }
            // After a WebSocket exchange the connection is closed, and null ends handleClient's
            // keep-alive loop.
            if (isWebSocketUpgrade(this.currentEvent.getRequestHeader())) {
                this.handleWebSocket(remoteConnection, connectionGuard);
                remoteConnection.close();
                return null;
            }
            // HTTP/2 streams never use the external proxy or connection reuse flags.
            final boolean http2 = remoteConnection instanceof Http2StreamConnection;
            final boolean externalProxy = !http2 && this.server.useExternalProxy(this.currentEvent.getHost(), this.currentEvent.getProtocol());
            final boolean reuseConnections = !http2 && this.server.isReuseConnections();
            final int relayRequest = new HttpRelay(this.server, this.currentEvent, this.clientConnection, remoteConnection, externalProxy, reuseConnections).relayRequest();
            // Only a relay result of 1 keeps the connection; any other value closes it.
            if (relayRequest == 1) {
                return remoteConnection;
            }
            remoteConnection.close();
            return null;
        }
        catch (SocketException ex) {
            remoteConnection.close();
            throw ex;
        }
        catch (UnknownHostException ex) {
            remoteConnection.close();
            throw ex;
        }
        catch (IOException ex) {
            remoteConnection.close();
            throw ex;
        }
        catch (ProxyException ex) {
            remoteConnection.close();
            throw ex;
        }
    }

    /**
     * Handles a CONNECT request. It picks a protocol from the port, opens or reuses a
     * ConnectRemoteConnection and binds it. Then it peeks at the client's first tunnelled bytes to
     * choose an HTTP/2 handler, a raw tunnel, or intercepted HTTP/1 requests. It returns the
     * connection only after an external proxy negotiation reply and null otherwise. The tunnel
     * connection is closed on every other way out.
     */
    protected CloseHandler connectThrough(CloseHandler remoteConnection, final ConnectionGuard connectionGuard) throws ProxyException, IOException {
        final ProxyEvent currentEvent = this.currentEvent;
        // Example: CONNECT to port 443 gives "https". If that protocol's default port equals the
        // requested port, the port becomes -1, so later URLs leave it out. An unsupported protocol
        // leaves both ports as they are.
        final String protocolForPort = this.protocolForPort(currentEvent);
        if (protocolForPort != null) {
            currentEvent.setProtocol(protocolForPort);
            try {
                final int protocolPort = ProtobufSupport.defaultPort(protocolForPort);
                currentEvent.setDefaultPort(protocolPort);
                if (protocolPort == currentEvent.getPort()) {
                    currentEvent.setPort(-1);
                }
            } catch (HttpUtils.UnsupportedProtocolException ex) {}
        }
        // The CONNECT target is captured before currentEvent is replaced, so each later tunnelled
        // request can be given the same protocol, host and ports.
        final String protocol = currentEvent.getProtocol();
        final int defaultPort = currentEvent.getDefaultPort();
        final String host = currentEvent.getHost();
        final int port = currentEvent.getPort();
        this.server.fireReceivedRequestAddress(currentEvent);
        ConnectRemoteConnection newRemoteConnection;
        if (remoteConnection instanceof ConnectRemoteConnection) {
            newRemoteConnection = (ConnectRemoteConnection) remoteConnection;
            // A true needsNewConnection result closes this connection, yet the same object goes on
            // being used, with the new event's attributes added.
            if (newRemoteConnection.needsNewConnection(currentEvent)) {
                newRemoteConnection.close();
            }
            newRemoteConnection.addConnectionAttributes(currentEvent);
        } else {
            // Any other kind of connection is closed and a new ConnectRemoteConnection is made
            // through the overridable factory.
            if (remoteConnection != null) {
                remoteConnection.close();
            }
            newRemoteConnection = this.newRemoteConnection(this.server, currentEvent);
        }
        connectionGuard.setHandler(newRemoteConnection);
        try {
            // An ExternalProxyNegotiationException carries a reply that is written straight to the
            // client. The open connection goes back to handleClient, which keeps it for the next
            // request.
            newRemoteConnection.processEvent(currentEvent);
        } catch (ConnectRemoteConnection.ExternalProxyNegotiationException ex) {
            final HttpRequestWriter target = this.clientConnection.getTarget();
            target.write(ex.getBuffer());
            target.flush();
            return newRemoteConnection;
        } catch (SocketException ex) {
            // The default failOnSocketException rethrows. An override that returns lets the method
            // carry on to send the 200 reply and bind the channel.
            this.failOnSocketException(currentEvent, ex);
        }
        // Only when connection reuse is off does this method write the 200 reply itself.
        if (!this.server.isReuseConnections()) {
            final HttpRequestWriter target = this.clientConnection.getTarget();
            target.writeString("HTTP/1.0 200 Connection established\r\n\r\n");
            target.flush();
        }
        // The getHostNames list is treated as ALPN protocol ids, and only exact "h2" and
        // "http/1.1" entries are kept. For example, ["h2", "spdy/3", "http/1.1"] becomes ["h2",
        // "http/1.1"]. Removal goes through the iterator so the list can change during the walk. A
        // null list is left alone.
        final ProxySettings negotiation = this.createNegotiation(currentEvent, this.clientConnection);
        final List<String> hostNames = negotiation.getHostNames();
        if (hostNames != null) {
            final Iterator<String> iterator = hostNames.iterator();
            while (iterator.hasNext()) {
                final String alpnProtocol = iterator.next();
                boolean supported = false;
                if ("h2".equals(alpnProtocol) || "http/1.1".equals(alpnProtocol)) {
                    supported = true;
                }
                if (!supported) {
                    iterator.remove();
                }
            }
        }
        try {
            newRemoteConnection.bindChannel(currentEvent, negotiation);
        } catch (SocketException ex) {
            this.failOnSocketException(currentEvent, ex);
        }
        // The hook may return a different client connection; every later read and write goes
        // through it.
        this.clientConnection = this.keepClientConnection(newRemoteConnection, currentEvent, this.clientConnection);
        try {
            // A null result means the bytes are not an HTTP/1 request, the HTTP/2 preface was
            // seen, or the stream ended, in which case handleIOFailure has already dealt with it.
            final HttpFields readRequestHeaders = this.readRequestHeaders(currentEvent, this.clientConnection.getSource());
            // A getRemoteHost value of "h2" on the client connection selects HTTP/2, where an
            // HTTP/1 header is an error.
            if ("h2".equals(this.clientConnection.getRemoteHost())) {
                if (readRequestHeaders != null) {
                    throw new ProxyException("Received a HTTP/1 header " + readRequestHeaders.getFirstLine() + " over a HTTP/2.0 connection");
                }
                this.startHttp2Tunnel(newRemoteConnection, connectionGuard);
                return null;
            } else {
                if (readRequestHeaders == null) {
                    final ProxyEventStatus status = currentEvent.getStatus();
                    // A COMPLETE or EXCEPTION status means the event has already finished, so no
                    // raw tunnel is started.
                    if (status != ProxyEventStatus.COMPLETE && status != ProxyEventStatus.EXCEPTION) {
                        this.runHttpTunnel(newRemoteConnection, connectionGuard);
                    }
                    return null;
                }
                // An HTTP/1 request was found inside the tunnel. The CONNECT event is cancelled,
                // and a new event for the first inner request copies the target, timings and TLS
                // details from it. The scheme becomes ws or wss for an upgrade.
                this.server.fireCancelTransaction(currentEvent);
                this.currentEvent = new ProxyEvent(this.server);
                this.currentEvent.initWithTransaction(connectionGuard, currentEvent);
                this.currentEvent.setProtocol(this.toWebSocketScheme(protocol, readRequestHeaders));
                this.currentEvent.setDefaultPort(defaultPort);
                this.currentEvent.setHost(host);
                this.currentEvent.setPort(port);
                this.currentEvent.setStartTime(currentEvent.getStartTime());
                this.currentEvent.setDnsDuration(currentEvent.getDnsDuration());
                this.currentEvent.setConnectDuration(currentEvent.getConnectDuration());
                this.currentEvent.setSslDuration(currentEvent.getSslDuration());
                this.currentEvent.setClientSslDuration(currentEvent.getClientSslDuration());
                this.currentEvent.setCipherSuite(currentEvent.getCipherSuite());
                this.currentEvent.setSslProtocol(currentEvent.getSslProtocol());
                this.currentEvent.setAlpnProtocol(currentEvent.getAlpnProtocol());
                this.server.fireTransactionConnect(this.currentEvent);
                this.processTunnelledRequest(readRequestHeaders, currentEvent.getAttribute(AbstractHttpProxyHandler.hostNameIsRawKey) != null);
                try {
                    // Passing the tunnel connection as both arguments means it is reused unless it
                    // asks for a new connection.
                    connectionGuard.setHandler(this.chooseConnection(newRemoteConnection, newRemoteConnection, currentEvent));
                    if (isWebSocketUpgrade(this.currentEvent.getRequestHeader())) {
                        this.handleWebSocket(connectionGuard.getHandler(), connectionGuard);
                    } else {
                        this.handleTunnelledRequests(currentEvent, newRemoteConnection, connectionGuard, protocol, defaultPort, host, port);
                    }
                } catch (ConnectRemoteConnection.ExternalProxyNegotiationException ex) {
                    // The negotiation reply goes to the client, and the method still returns null.
                    final HttpRequestWriter target = this.clientConnection.getTarget();
                    target.write(ex.getBuffer());
                    target.flush();
                } finally {
                    // Only a replacement connection is closed here; the tunnel connection itself
                    // is closed by the outer finally.
                    if (connectionGuard.getHandler() != newRemoteConnection) {
                        connectionGuard.getHandler().close();
                    }
                }
                return null;
            }
        } finally {
            try {
                // Every path from the header peek onward ends by closing the tunnel connection. A
                // "Socket is closed" error is not logged.
                newRemoteConnection.close();
            } catch (SocketException ex) {
                if (!"Socket is closed".equals(ex.getMessage())) {
                    AbstractHttpProxyHandler.LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ex, ex);
                }
            } catch (IOException ex) {
                AbstractHttpProxyHandler.LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ex, ex);
            }
        }
    }

    private void filterAlpnProtocols(final List<String> list) {
        if (list == null) {
            return;
        }
        final Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            final String s = iterator.next();
            if (!isSupportedAlpnProtocol(s)) {
                iterator.remove();
            }
        }
    }

    private static boolean isSupportedAlpnProtocol(final String s) {
        return AbstractHttpProxyHandler.h2Protocol.equals(s) || AbstractHttpProxyHandler.http11Protocol.equals(s);
    }

    /**
     * The default gives empty settings. An override can fill the list that connectThrough reads
     * through getHostNames.
     */
    public ProxySettings createNegotiation(final ProxyEvent proxyEvent, final com.app.proxy.ProxyConnection proxyConnection) {
        return new ProxySettings();
    }

    private static boolean usesHttp2(final com.app.proxy.ProxyConnection proxyConnection) {
        return AbstractHttpProxyHandler.h2Protocol.equals(proxyConnection.getRemoteHost());
    }

    /**
     * Http2ProxyHandler takes over the whole client connection for the rest of the tunnel;
     * connectThrough returns null once runConnection comes back.
     */
    private void startHttp2Tunnel(final ConnectRemoteConnection connectRemoteConnection, final ConnectionGuard connectionGuard) throws IOException {
        if (AbstractHttpProxyHandler.LOG.isLoggable(Level.FINE)) {
            AbstractHttpProxyHandler.LOG.fine("Establishing HTTP/2 channel to " + this.currentEvent);
        }
        new Http2ProxyHandler(this.server, this.currentEvent, connectionGuard, this.clientConnection, connectRemoteConnection).runConnection();
    }

    /**
     * Factory used by both connectThrough and chooseConnection, so an override changes every
     * tunnel connection.
     */
    public ConnectRemoteConnection newRemoteConnection(final com.xk72.proxy.relay.ClientConnection server, final ProxyEvent proxyEvent) {
        return new ConnectRemoteConnection(server, proxyEvent);
    }

    /**
     * Default hook: rethrows, so the CONNECT fails through handleClient's SocketException
     * handling.
     */
    public void failOnSocketException(final ProxyEvent event, final SocketException ex) throws SocketException {
        throw ex;
    }

    /**
     * Default hook: keeps the current client connection.
     */
    public com.app.proxy.ProxyConnection keepClientConnection(final ConnectRemoteConnection connectRemoteConnection, final ProxyEvent event, final com.app.proxy.ProxyConnection proxyConnection) throws IOException {
        return proxyConnection;
    }

    /**
     * Rethrows the exception inside a try to sort it by type. EOF and socket errors are swallowed,
     * and the event is cancelled. Any other IOException leaves unchecked through sneakyThrow. In
     * readRequestHeaders that rethrown exception is caught by the outer catch and goes on to
     * rethrowIoError.
     */
    public void handleIOFailure(final ProxyEvent proxyEvent, final IOException ex) {
        try {
            throw ex;
        } catch (EOFException eof) {}
        catch (SocketException socketEx) {}
        catch (IOException other) {
            throw sneakyThrow(other);
        }
        this.server.fireCancelTransaction(proxyEvent);
    }

    /**
     * Throws the IOException unchecked, so readRequestHeaders needs no throws clause. The
     * exception still reaches handleClient's IOException catch, since catch clauses match the
     * runtime type.
     */
    public void rethrowIoError(final ProxyEvent event, final IOException ex) {
        throw sneakyThrow(ex);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call, so the compiler asks for no throws
        // clause and the same exception object is thrown. The RuntimeException return type lets
        // callers write "throw sneakyThrow(x)" so the compiler knows the path ends.
        throw (T) thrown;
    }

    /**
     * Peeks up to 32 bytes to decide whether the tunnel carries an HTTP/1 request. It returns the
     * parsed headers only when the bytes start with optional CR/LF, then capital letters and then
     * a space, or with nothing but capital letters. It returns null on EOF or socket failure, a
     * zero-byte read, the HTTP/2 preface, or any other byte pattern.
     */
    private HttpFields readRequestHeaders(final ProxyEvent proxyEvent, final com.xk72.proxy.io.ConnectionInput connectionInput) {
        try {
            final byte[] buffer = new byte[32];
            int read;
            try {
                read = connectionInput.read(buffer);
                // A negative count becomes an EOFException, so a closed stream takes the same path
                // as a failed read.
                if (read < 0) {
                    throw new EOFException();
                }
            } catch (IOException ex) {
                this.handleIOFailure(proxyEvent, ex);
                return null;
            }
            if (read == 0) {
                return null;
            }
            // The bytes are pushed back before any decision, so both the raw tunnel and the header
            // parser start at the first byte.
            connectionInput.unread(buffer, 0, read);
            // The preface is checked before the method test because its first bytes, "PRI ", would
            // otherwise pass as an HTTP/1 method.
            if (startsWithHttp2Preface(buffer, 0, read)) {
                return null;
            }
            // Expect an upper-case method name followed by a space, after optional leading line breaks
            boolean leading = true;
            // Bytes are compared as ASCII. "GET / HTTP/1.1" passes as G, E, T, then a space, and
            // "\r\nPOST /x" also passes. If all peeked bytes are capital letters with no space, the
            // loop ends with leading false and the input is still treated as HTTP.
            for (int i = 0; i < read; ++i) {
                final byte c = buffer[i + 0];
                if (leading && (c == '\r' || c == '\n')) {
                    continue;
                }
                if (c >= 'A' && c <= 'Z') {
                    leading = false;
                } else {
                    if (leading || c != ' ') {
                        return null;
                    }
                    break;
                }
            }
            // Reached when every peeked byte was CR or LF, for example "\r\n\r\n".
            if (leading) {
                return null;
            }
            // beginMessage must come before readHeaders, as in readRequest.
            connectionInput.beginMessage();
            return connectionInput.readHeaders();
        } catch (IOException ex) {
            this.rethrowIoError(proxyEvent, ex);
            return null;
        }
    }

    /**
     * Compares only the bytes that were read, up to the preface length, so a short read that
     * matches the start counts as a match. For example, the 3 bytes "PRI" give true, while "GET"
     * fails at the first byte.
     */
    private static boolean startsWithHttp2Preface(final byte[] bytes, final int offset, final int length) {
        for (int i = 0; i < Math.min(length, AbstractHttpProxyHandler.http2Preface.length); ++i) {
            if (bytes[i] != AbstractHttpProxyHandler.http2Preface[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a request read inside a CONNECT tunnel into a full event. It removes Proxy-Connection
     * and records a note, sets the header, and rebuilds an absolute URL from the tunnel target and
     * the request target. Then it fires the same address, URL and header events as the direct
     * path.
     */
    private void processTunnelledRequest(final HttpFields httpFields, final boolean hostNameIsRaw) throws ProxyException, IOException {
        if (AbstractHttpProxyHandler.LOG.isLoggable(Level.FINE)) {
            AbstractHttpProxyHandler.LOG.fine("Received tunnelled request " + httpFields.getFirstLine());
        }
        if (httpFields.getField("Proxy-Connection") != null) {
            this.currentEvent.addToListAttribute("com.xk72.charles.NOTES", "Removed invalid header: Proxy-Connection: " + httpFields.getField("Proxy-Connection"));
            httpFields.removeField("Proxy-Connection");
        }
        this.currentEvent.setRequestHeader(httpFields);
        this.currentEvent.setRequestHeaderSize((int) httpFields.getRawSize());
        final String requestLine = this.readRequestLine(this.currentEvent);
        if (hostNameIsRaw) {
            String host = httpFields.getHost();
            if (host != null) {
                // The port is stripped only when the last colon comes after the last ']'.
                // "example.com:8443" becomes "example.com", "[::1]:8443" becomes "[::1]", and
                // "[::1]" is left unchanged.
                host = ((host.lastIndexOf(':') > host.lastIndexOf(']')) ? host.substring(0, host.lastIndexOf(':')) : host);
                this.currentEvent.setHost(host);
            }
        }
        this.server.fireReceivedRequestAddress(this.currentEvent);
        final String protocol = this.currentEvent.getProtocol();
        final String urlString = ((protocol != null) ? protocol : "http") + "://" + this.currentEvent.getHost() + ((this.currentEvent.getPort() != -1) ? (":" + this.currentEvent.getPort()) : "") + (requestLine.startsWith("/") ? "" : "/") + requestLine;
        URL parseUrl;
        try {
            parseUrl = UrlUtil.parseUrl(urlString);
        } catch (MalformedURLException ex) {
            // The failure is raised as an IOException, so it goes to handleClient's generic I/O
            // handling rather than its ProxyException clause.
            throw new IOException("Malformed HTTP URL \"" + urlString + "\"");
        }
        this.currentEvent.setHost(parseUrl.getHost());
        this.currentEvent.setPort(parseUrl.getPort());
        if (requestLine.startsWith("/")) {
            this.currentEvent.setFile(parseUrl.getFile());
        } else if (parseUrl.getFile().length() > 0) {
            this.currentEvent.setFile(parseUrl.getFile().substring(1));
        } else {
            this.currentEvent.setFile("");
        }
        // A null protocol stays null; otherwise it is taken from the parsed URL.
        if (protocol != null) {
            this.currentEvent.setProtocol(parseUrl.getProtocol());
        } else {
            this.currentEvent.setProtocol(null);
        }
        // An empty path is stored as "/".
        if (this.currentEvent.getPath().length() == 0) {
            this.currentEvent.setPath("/");
        }
        this.onRequestParsed(this.currentEvent);
        this.server.fireReceivedRequestURL(this.currentEvent);
        this.server.fireReceivedRequestHeader(this.currentEvent);
    }

    /**
     * A true result from needsNewConnection leads to a replacement and a false result keeps the
     * connection. If currentConnection says true, it is closed unless it is the tunnel connection
     * itself. If the tunnel connection also says true, a new connection is built and bound with
     * settings copied from the tunnel's identityHash.
     */
    private ConnectRemoteConnection chooseConnection(final ConnectRemoteConnection tunnelConnection, final ConnectRemoteConnection currentConnection, final ProxyEvent tunnelEvent) throws ProxyException, IOException {
        if (currentConnection.needsNewConnection(this.currentEvent)) {
            if (currentConnection != tunnelConnection) {
                currentConnection.close();
            }
            if (tunnelConnection.needsNewConnection(this.currentEvent)) {
                final ConnectRemoteConnection remoteConnection = this.newRemoteConnection(this.server, tunnelEvent);
                remoteConnection.processEvent(this.currentEvent);
                final ProxySettings bindSettings = new ProxySettings();
                bindSettings.copyFrom(tunnelConnection.identityHash());
                remoteConnection.bindChannel(this.currentEvent, bindSettings);
                return remoteConnection;
            }
            tunnelConnection.recordStreamDetails(this.currentEvent);
            return tunnelConnection;
        } else {
            currentConnection.recordStreamDetails(this.currentEvent);
            return currentConnection;
        }
    }

    /**
     * Relays requests inside an intercepted tunnel until the relay returns 2, the client stream
     * ends, or a WebSocket upgrade takes over. Each later request gets a fresh event from the
     * tunnel event, with the start time taken from the header receive time and the TLS details
     * copied. Unlike the first inner request, it does not copy the DNS, connect and SSL durations.
     * protocol, defaultPort, host and port are the CONNECT target captured in connectThrough.
     */
    private void handleTunnelledRequests(final ProxyEvent tunnelEvent, final ConnectRemoteConnection tunnelConnection, final ConnectionGuard connectionGuard, final String protocol, final int defaultPort, final String host, final int port) throws ProxyException, IOException {
        while (true) {
            // Inside a tunnel the external proxy flag is always false and reuse is always true,
            // whatever the server settings.
            final int relayRequest = new HttpRelay(this.server, this.currentEvent, this.clientConnection, connectionGuard.getHandler(), false, true).relayRequest();
            if (relayRequest == 2) {
                break;
            }
            HttpFields httpFields;
            try {
                final com.xk72.proxy.io.ConnectionInput source = this.clientConnection.getSource();
                try {
                    // The same in-use marking as in handleClient; a true result ends the tunnel
                    // quietly.
                    if (connectionGuard.markInUse(true)) {
                        return;
                    }
                    source.beginMessage();
                    httpFields = source.readHeaders();
                } finally {
                    connectionGuard.release();
                }
            } catch (EOFException ex) {
                return;
            } catch (SocketException ex) {
                return;
            } catch (SSLException ex) {
                tunnelEvent.setException(ex);
                this.server.fireTransactionException(tunnelEvent);
                return;
            }
            this.currentEvent = new ProxyEvent(this.server);
            this.currentEvent.initWithTransaction(connectionGuard, tunnelEvent);
            this.currentEvent.setProtocol(this.toWebSocketScheme(protocol, httpFields));
            this.currentEvent.setDefaultPort(defaultPort);
            this.currentEvent.setHost(host);
            this.currentEvent.setPort(port);
            this.currentEvent.setStartTime(new Date(httpFields.getReceiveTime()));
            this.currentEvent.setKeptAlive(true);
            this.currentEvent.setCipherSuite(tunnelEvent.getCipherSuite());
            this.currentEvent.setSslProtocol(tunnelEvent.getSslProtocol());
            this.currentEvent.setAlpnProtocol(tunnelEvent.getAlpnProtocol());
            this.server.fireTransactionConnect(this.currentEvent);
            this.processTunnelledRequest(httpFields, tunnelEvent.getAttribute(AbstractHttpProxyHandler.hostNameIsRawKey) != null);
            // The connection is chosen again for each request, because the new target may need a
            // different connection; the choice is then stored in the guard for the next relay.
            final CloseHandler chooseConnection = this.chooseConnection(tunnelConnection, (ConnectRemoteConnection) connectionGuard.getHandler(), tunnelEvent);
            connectionGuard.setHandler(chooseConnection);
            if (isWebSocketUpgrade(this.currentEvent.getRequestHeader())) {
                this.handleWebSocket(connectionGuard.getHandler(), connectionGuard);
                return;
            }
        }
    }

    /**
     * Copies raw bytes both ways when the tunnel carries neither HTTP/1 nor HTTP/2. After both
     * copiers stop it fires a synthetic request and response sequence with an empty response
     * header. A copier error is thrown only when no response bytes were counted; otherwise it is
     * logged.
     */
    private void runHttpTunnel(final ConnectRemoteConnection remoteConnection, final ConnectionGuard connectionGuard) throws ProxyException, IOException {
        if (AbstractHttpProxyHandler.LOG.isLoggable(Level.FINE)) {
            AbstractHttpProxyHandler.LOG.fine("Establishing HTTP tunnel to " + this.currentEvent);
        }
        this.currentEvent.setTunnel(true);
        this.server.fireReceivedRequestURL(this.currentEvent);
        this.server.fireReceivedRequestHeader(this.currentEvent);
        final com.xk72.proxy.io.ConnectionInput source = this.clientConnection.getSource();
        final HttpRequestWriter target = this.clientConnection.getTarget();
        final HttpRequestWriter output = remoteConnection.getStream();
        final com.xk72.proxy.io.ConnectionInput input = remoteConnection.getEndpoint();
        final RequestStreamCopier requestStreamCopier = new RequestStreamCopier(source, output, this.server, this.currentEvent);
        final ResponseCopier responseCopier = new ResponseCopier(input, target, this.server, this.currentEvent);
        requestStreamCopier.start();
        try {
            // Runs on the remote input between the two copier starts. Runtime failures are ignored
            // so the tunnel still runs.
            BNFParser.parseHelloInfo(input, this.currentEvent);
        } catch (RuntimeException ex) {}
        responseCopier.start();
        // Both monitors are held because Object.wait requires owning the monitor it waits on. The
        // same lock order, response then request, is used in handleWebSocket. Each round waits up
        // to 100 ms on each copier.
        synchronized (responseCopier) {
            synchronized (requestStreamCopier) {
                while (responseCopier.isActive() && requestStreamCopier.isActive()) {
                    // A true result from pumpUntilDone ends the wait loop, even if both copiers
                    // are still active.
                    if (pumpUntilDone(responseCopier, requestStreamCopier, connectionGuard)) {
                        break;
                    }
                    try {
                        responseCopier.wait(100L);
                    } catch (InterruptedException ex) {
                    }
                    try {
                        requestStreamCopier.wait(100L);
                    } catch (InterruptedException ex) {}
                }
            }
        }
        responseCopier.stop();
        requestStreamCopier.stop();
        if (responseCopier.getError() != null) {
            if (this.currentEvent.getResponseSize() == 0L) {
                // With no response bytes counted, the error goes up to handleClient's catch
                // clauses.
                throw responseCopier.getError();
            }
            // After some data has passed, errors on a closed guard or from a reset are dropped;
            // others are only logged.
            if (!connectionGuard.isClosed() && !isConnectionResetError(responseCopier.getError())) {
                AbstractHttpProxyHandler.LOG.log(Level.WARNING, this.currentEvent + ": " + responseCopier.getError(), responseCopier.getError());
            }
        }
        this.currentEvent.setReceivingBuffer(null);
        this.currentEvent.setReceivingBufferLength(0);
        this.server.fireReceivedRequest(this.currentEvent);
        output.flush();
        // A tunnel has no real response header, so an empty one is set before the header event
        // fires.
        this.currentEvent.setResponseHeader(new HttpFields());
        this.server.fireReceivedResponseHeader(this.currentEvent);
        this.currentEvent.setEndTime(new Date());
        this.currentEvent.setReceivingBuffer(null);
        this.currentEvent.setReceivingBufferLength(0);
        this.server.fireReceivedResponse(this.currentEvent);
        this.server.fireTransactionComplete(this.currentEvent);
        target.flush();
    }

    /**
     * Sends the upgrade request and relays any non-101 response as an ordinary one. On 101 it
     * forwards the response headers to the client and fires the established event. It then runs
     * frame copiers in both directions with the negotiated extensions, using the same wait loop
     * and error rules as runHttpTunnel.
     */
    private void handleWebSocket(final CloseHandler remoteConnection, final ConnectionGuard connectionGuard) throws ProxyException, IOException {
        if (AbstractHttpProxyHandler.LOG.isLoggable(Level.FINE)) {
            AbstractHttpProxyHandler.LOG.fine("Handling WebSocket request to " + this.currentEvent);
        }
        this.currentEvent.setWebSocket(true);
        final HttpRelay httpRelay = new HttpRelay(this.server, this.currentEvent, this.clientConnection, remoteConnection, false, true);
        final HeaderPair sendRequest = httpRelay.sendRequest((HttpFields) this.currentEvent.getRequestHeader());
        if (sendRequest.getHeaders().getResponseStatus() != 101) {
            httpRelay.relayResponse((HttpFields) this.currentEvent.getRequestHeader(), sendRequest.getHeaders(), sendRequest.isPersistent(), false);
            return;
        }
        this.server.fireReceivedResponseHeader(this.currentEvent);
        final com.xk72.proxy.io.ConnectionInput source = this.clientConnection.getSource();
        final HttpRequestWriter target = this.clientConnection.getTarget();
        target.writeFields(sendRequest.getHeaders(), true);
        target.flush();
        this.server.fireWebSocketEstablished(this.currentEvent);
        final String[] fieldValues = sendRequest.getHeaders().getFieldValues("Sec-WebSocket-Extensions");
        // Both copiers get the same parsed extensions, taken from the server's 101 response.
        final WebSocketExtension[] extensions = ExtensionParser.parseExtensions(fieldValues);
        if (AbstractHttpProxyHandler.LOG.isLoggable(Level.FINE)) {
            AbstractHttpProxyHandler.LOG.fine("Negotiated WebSocket extensions: " + Arrays.toString(fieldValues));
        }
        final OutputStream output = remoteConnection.getStream();
        final com.xk72.proxy.io.ConnectionInput input = remoteConnection.getEndpoint();
        final RequestWebSocketCopier requestWebSocketCopier = new RequestWebSocketCopier(source, output, this.server, this.currentEvent, extensions);
        final ResponseWebSocketCopier responseWebSocketCopier = new ResponseWebSocketCopier(input, target, this.server, this.currentEvent, extensions);
        requestWebSocketCopier.start();
        responseWebSocketCopier.start();
        synchronized (responseWebSocketCopier) {
            synchronized (requestWebSocketCopier) {
                while (responseWebSocketCopier.isActive() && requestWebSocketCopier.isActive()) {
                    if (pumpUntilDone(responseWebSocketCopier, requestWebSocketCopier, connectionGuard)) {
                        break;
                    }
                    try {
                        responseWebSocketCopier.wait(100L);
                    } catch (InterruptedException ex) {
                    }
                    try {
                        requestWebSocketCopier.wait(100L);
                    } catch (InterruptedException ex) {}
                }
            }
        }
        responseWebSocketCopier.stop();
        requestWebSocketCopier.stop();
        if (responseWebSocketCopier.getError() != null) {
            if (this.currentEvent.getResponseSize() == 0L) {
                throw responseWebSocketCopier.getError();
            }
            if (!connectionGuard.isClosed() && !isConnectionResetError(responseWebSocketCopier.getError())) {
                AbstractHttpProxyHandler.LOG.log(Level.WARNING, this.currentEvent + ": " + responseWebSocketCopier.getError(), responseWebSocketCopier.getError());
            }
        }
        output.flush();
        this.currentEvent.setEndTime(new Date());
        this.currentEvent.setReceivingBuffer(null);
        this.currentEvent.setReceivingBufferLength(0);
        this.server.fireReceivedResponse(this.currentEvent);
        this.server.fireTransactionComplete(this.currentEvent);
        target.flush();
    }

    private static boolean isWebSocketUpgrade(final Fields fields) {
        // The whole header value must equal "websocket", ignoring case. "WebSocket" matches, but
        // "websocket, h2c" does not. Null fields give false.
        return fields != null && "websocket".equalsIgnoreCase(fields.getField("Upgrade"));
    }

    private void applyDefaultProtocol(final ProxyEvent proxyEvent) {
        final String protocolForPort = this.protocolForPort(proxyEvent);
        if (protocolForPort == null) {
            return;
        }
        proxyEvent.setProtocol(protocolForPort);
        try {
            final int defaultPort = ProtobufSupport.defaultPort(protocolForPort);
            proxyEvent.setDefaultPort(defaultPort);
            if (defaultPort == proxyEvent.getPort()) {
                proxyEvent.setPort(-1);
            }
        } catch (HttpUtils.UnsupportedProtocolException ex) {}
    }

    /**
     * Guesses the protocol of a CONNECT target from its port: 80 or 8080 gives "http", 443 or 8443
     * gives "https". For any other port it returns null, and connectThrough then leaves the
     * protocol unchanged.
     */
    protected String protocolForPort(final ProxyEvent proxyEvent) {
        switch (proxyEvent.getPort()) {
            case 80:
            case 8080: {
                return "http";
            }
            case 443:
            case 8443: {
                return "https";
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Changes the scheme only for a WebSocket upgrade: "https" becomes "wss", and "http" or null
     * becomes "ws". Any other value, and any value without an upgrade, is returned unchanged.
     */
    protected final String toWebSocketScheme(final String value, final Fields fields) {
        if (isWebSocketUpgrade(fields)) {
            if ("https".equals(value)) {
                return "wss";
            }
            if ("http".equals(value)) {
                return "ws";
            }
            if (value == null) {
                return "ws";
            }
            return value;
        }
        return value;
    }

    /**
     * Returns false when markInUse(false) fails, so the caller waits 100 ms and tries again.
     * Otherwise it waits while both copiers are active. Each pass waits up to 250 ms for the
     * request side to go idle, passes the returned value to the response side's waitForQuiet, and
     * stops once the request copier reports being idle since that value. Returning true ends the
     * caller's wait loop.
     */
    private static boolean pumpUntilDone(final StreamCopier responseCopier, final StreamCopier requestCopier, final ConnectionGuard connectionGuard) {
        if (!connectionGuard.markInUse(false)) {
            return false;
        }
        while (responseCopier.isActive() && requestCopier.isActive()) {
            final long waitForIdle = requestCopier.waitForIdle(250L);
            responseCopier.waitForQuiet(250L, waitForIdle);
            if (requestCopier.wasIdleSince(waitForIdle)) {
                break;
            }
        }
        return true;
    }

    /**
     * Message text test: "Connection reset" (which also covers "Connection reset by peer") or
     * "Broken pipe" anywhere in the message. For example, "Connection reset by peer: socket write
     * error" gives true. A null message gives false.
     */
    private static boolean isConnectionResetError(final IOException ex) {
        final String message = ex.getMessage();
        if (message != null) {
            if (message.indexOf("Connection reset by peer") != -1) {
                return true;
            }
            if (message.indexOf("Connection reset") != -1) {
                return true;
            }
            if (message.indexOf("Broken pipe") != -1) {
                return true;
            }
        }
        return false;
    }

    private void ignoreResetOrThrow(final IOException ex) throws IOException {
        if (isConnectionResetError(ex)) {
            markTransactionEnd(this.currentEvent);
            this.server.fireTransactionComplete(this.currentEvent);
        } else {
            throw ex;
        }
    }

    /**
     * Matches the two reset phrases only, not "Broken pipe".
     */
    private static boolean isConnectionReset(final SocketException ex) {
        final String message = ex.getMessage();
        return message != null && (message.indexOf("Connection reset by peer") != -1 || message.indexOf("Connection reset") != -1);
    }

    private void ignoreResetOrThrow(final SocketException ex) throws SocketException {
        final String message = ex.getMessage();
        if (message != null && (message.indexOf("Connection reset by peer") != -1 || message.indexOf("Connection reset") != -1)) {
            markTransactionEnd(this.currentEvent);
            this.server.fireTransactionComplete(this.currentEvent);
        } else {
            throw ex;
        }
    }

    /**
     * Sets the end time only if none is set yet, so the earliest end time is kept when several
     * error paths run.
     */
    private static void markTransactionEnd(final ProxyEvent proxyEvent) {
        proxyEvent.setTransactionEndIfUnset(new Date());
    }

    /**
     * beginMessage must come before readHeaders. The start time comes from when the header was
     * received, not when it was parsed. The connect event fires before the header is attached to
     * the event.
     */
    private void readRequest(final ProxyEvent proxyEvent, final com.xk72.proxy.io.ConnectionInput connectionInput) throws IOException {
        connectionInput.beginMessage();
        final HttpFields httpFields = connectionInput.readHeaders();
        if (AbstractHttpProxyHandler.LOG.isLoggable(Level.FINE)) {
            AbstractHttpProxyHandler.LOG.fine("Received request " + httpFields.getFirstLine());
        }
        proxyEvent.setStartTime(new Date(httpFields.getReceiveTime()));
        this.server.fireTransactionConnect(proxyEvent);
        proxyEvent.setRequestHeader(httpFields);
        proxyEvent.setRequestHeaderSize((int) httpFields.getRawSize());
    }

    /**
     * Sets method and protocol version from the request line and returns its target. That is an
     * absolute URL for a proxied request, "/path" in origin form, or "host:port" for CONNECT.
     */
    protected String readRequestLine(final ProxyEvent proxyEvent) throws ProxyException {
        proxyEvent.setMethod(((HttpFields) proxyEvent.getRequestHeader()).getRequestMethod());
        proxyEvent.setProtocolVersion(((HttpFields) proxyEvent.getRequestHeader()).getRequestProtocolVersion());
        return ((HttpFields) proxyEvent.getRequestHeader()).getRequestString();
    }

    protected void parseRequestUrl(final ProxyEvent proxyEvent, final String s) throws ProxyException {
        URL parseUrl;
        try {
            parseUrl = UrlUtil.parseUrl(s);
        } catch (MalformedURLException ex) {
            if (!s.startsWith("/")) {
                throw new ProxyException("Malformed request URL \"" + s + "\"");
            }
            if (this.server.isReuseConnections() || this.server.isCloseOnFinish()) {
                final Fields requestHeader = proxyEvent.getRequestHeader();
                final String host = requestHeader.getHost();
                final String absoluteUrl = this.toWebSocketScheme("http", requestHeader) + "://" + host + s;
                try {
                    parseUrl = UrlUtil.parseUrl(absoluteUrl);
                } catch (MalformedURLException retryEx) {
                    throw new ProxyException("Malformed request URL \"" + absoluteUrl + "\"");
                }
            } else {
                throw new ProxyException("Malformed request URL \"" + s + "\". Consider enabling Transparent proxying.");
            }
        }
        final String protocol = parseUrl.getProtocol();
        final String host = parseUrl.getHost();
        final int port = parseUrl.getPort();
        final String file = parseUrl.getFile();
        proxyEvent.setHost(host);
        // Port is -1 when the URL has none; the default port is stored separately, so later code
        // can tell an explicit port from an implied one.
        proxyEvent.setPort(port);
        proxyEvent.setFile(file);
        proxyEvent.setProtocol(protocol);
        final int defaultPort = UrlUtil.getPort(parseUrl);
        proxyEvent.setDefaultPort(defaultPort);
        if (parseUrl.getFile().length() == 0) {
            proxyEvent.setPath("/");
        }
    }

    /**
     * Hook with an empty default body. It is called after the URL is parsed and before the URL
     * event, on both the direct and the tunnelled path.
     */
    protected void onRequestParsed(final ProxyEvent proxyEvent) {
    }
}
