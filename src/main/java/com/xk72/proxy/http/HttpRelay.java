package com.xk72.proxy.http;

import com.app.proxy.AuthInfoProvider;
import com.app.proxy.CloseHandler;
import com.app.proxy.Fields;
import com.app.proxy.ProxyAuthInfo;
import com.app.proxy.ProxyAware;
import com.app.proxy.ProxyConnection;
import com.app.proxy.SocketRemoteConnection;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http2.Http2StreamConnection;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.ChunkedOutputStream;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.io.IndexedFields;
import com.xk72.proxy.io.LimitedInputStream;
import com.xk72.proxy.io.MeteredInputStream;
import com.xk72.proxy.io.NullOutputStream;
import com.xk72.proxy.io.RelayOutputStream;
import com.xk72.proxy.io.WriteCountingStream;
import com.evtavia.amf.AuthScheme;
import com.xk72.charles.lib.ContentEncodings;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class HttpRelay implements AuthScheme {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http.ProxyHttp");
    /** Marker result: keep relaying requests on the same connection. */
    private static int resultContinue = 1;
    /** Marker result: stop relaying requests (connection is spent). */
    private static int resultClose = 2;
    /** Size of the shared I/O relay buffer. */
    private static final int BUFFER_SIZE = 0x7120;

    /** Cap on body data buffered in memory (20 MB). Larger bodies are not buffered. */
    private static final long MAX_BUFFERED_BODY_SIZE = 20971520;
    /** The listener that receives proxy lifecycle events (request/response). */
    private final ProxyAware listener;
    /** Event holding all data and timing for the request/response in progress. */
    private final ProxyEvent event;
    /** Input stream from the client connection. */
    private final ConnectionInput clientInput;
    /** Writer for the client connection. */
    private final HttpRequestWriter clientOutput;
    /** Outbound connection to the remote server (or next proxy hop). */
    private final CloseHandler connection;
    /** Whether this relay forwards to an upstream proxy (vs terminating the request). */
    private final boolean proxyMode;
    /** Whether this relay talks to its client as a server rather than as a proxy (uses Connection headers). */
    private final boolean serverMode;
    /** Reused buffer for streaming relay reads/writes to avoid per-chunk allocation. */
    private final byte[] buffer;

    /**
     * Creates an HttpRelay that automatically extracts source/target from a {@link ProxyConnection}.
     * Delegates to the main constructor using the proxy's source and target streams.
     *
     * @param listener the proxy-aware listener for event callbacks
     * @param event the event tracking this request/response pair
     * @param proxy the proxy connection supplying source and target streams
     * @param closeHandler the associated outbound connection
     * @param proxyMode true if forwarding to an upstream proxy (use Proxy-* headers)
     * @param serverMode true if acting as a server (use Connection headers)
     */
    public HttpRelay(ProxyAware listener, ProxyEvent event, ProxyConnection proxy, CloseHandler closeHandler,
                     boolean proxyMode, boolean serverMode) {
        this(listener, event, proxy.getSource(), proxy.getTarget(), closeHandler, proxyMode, serverMode);
    }

    /**
     * Creates an HttpRelay with explicit input and output streams.
     * Allocates the shared I/O buffer.
     *
     * @param proxyListener the proxy-aware listener for event callbacks
     * @param event the event tracking this request/response pair
     * @param input the client input stream
     * @param writer the client output stream
     * @param closeHandler the associated outbound connection
     * @param proxyMode true if forwarding to an upstream proxy (use Proxy-* headers)
     * @param serverMode true if acting as a server (use Connection headers)
     */
    public HttpRelay(ProxyAware proxyListener, ProxyEvent event, ConnectionInput input, HttpRequestWriter writer,
                     CloseHandler closeHandler, boolean proxyMode, boolean serverMode) {
        this.listener = proxyListener;
        this.event = event;
        this.clientInput = input;
        this.clientOutput = writer;
        this.connection = closeHandler;
        this.proxyMode = proxyMode;
        this.serverMode = serverMode;
        this.buffer = new byte[BUFFER_SIZE];
    }

    /**
     * Relays a single request/response exchange using the request header from the current event.
     * Returns {@code resultClose} if the connection should be terminated, {@code resultContinue} otherwise.
     *
     * @return {@code resultClose} if the connection should be closed, {@code resultContinue} if it can be reused
     * @throws ProxyException if proxy-level processing fails
     * @throws IOException if a stream I/O error occurs
     */
    public final int relayRequest() throws ProxyException, IOException {
        HttpFields requestHeader = (HttpFields) event.getRequestHeader();
        HttpRelay self = this;
        HeaderPair headerPair = self.sendRequest(requestHeader);
        boolean closeRequested = self.relayResponse(requestHeader, headerPair.getHeaders(), headerPair.isPersistent(), false);
        return closeRequested ? resultClose : resultContinue;
    }

    private int relayRequestFields(HttpFields fields) throws ProxyException, IOException {
        HeaderPair headerPair = sendRequest(fields);
        boolean closeRequested = relayResponse(fields, headerPair.getHeaders(), headerPair.isPersistent(), false);
        return closeRequested ? resultClose : resultContinue;
    }

    /**
     * Sends a request over the outgoing connection and reads the response header.
     * Handles proxy authentication retry logic, sets close detection,
     * and updates event tracking fields.
     *
     * @param fields the request header fields to send
     * @return a pair containing the response header fields and whether the client asked to close the connection
     * @throws ProxyException if proxy-level processing fails
     * @throws IOException if a stream I/O error occurs
     */
    public final HeaderPair sendRequest(HttpFields fields) throws ProxyException, IOException {
        boolean sendClose = "Close".equalsIgnoreCase(fields.getField("Connection"));

        if (!serverMode) {
            if (fields.getField("Proxy-Connection") != null && fields.getField("Proxy-Connection").equalsIgnoreCase("Close")) {
                sendClose = true;
            }
            if (!proxyMode) {
                fields.removeField("Proxy-Connection");
            }
        }

        boolean proxyAuthorizationPresent = ProxyAuthSupport.hasProxyAuthorization(fields);
        if (proxyAuthorizationPresent && !serverMode) {
            // Outside proxy mode the client's Proxy-Authorization header is removed.
            if (!proxyMode) {
                fields.removeField("Proxy-Authorization");
            }
        }

        if (proxyMode) {
            String host = event.getHost();
            if (event.getRemoteAddress() != null) {
                host = event.getRemoteAddress().getHostAddress();
            }
            fields.setRequestFields(event.getMethod(), event.getProtocol(), host, event.getPort(),
                    event.getFile(), event.getProtocolVersion(), true);

            ProxyAuthInfo authInfo = ((AuthInfoProvider) listener).getExternalProxy(event.getProtocol());
            if (authInfo != null && authInfo.isRequiresAuthentication()) {
                event.setBufferRequestBody();
            }
        } else {
            fields.setRequestFields(event.getMethod(), event.getProtocol(), event.getHost(), event.getPort(),
                    event.getFile(), event.getProtocolVersion(), false);
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Sending request " + fields.getFirstLine() + " to " + connection);
        }

        relayRequestBody(fields, false);

        HttpFields responseFields = readResponseHeader(false);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Received response " + responseFields.getFirstLine() + " for request " + fields.getFirstLine());
        }

        // A 407 from the upstream proxy triggers one credentialed retry, unless the client already
        // sent its own Proxy-Authorization.
        if (proxyMode && responseFields.getResponseStatus() == 407 && !proxyAuthorizationPresent) {
            retryWithAuthentication(fields, sendClose, responseFields);
            responseFields = (HttpFields) event.getResponseHeader();
        }

        return new HeaderPair(responseFields, sendClose);
    }

    /**
     * Attempts proxy authentication retry using the 407 response.
     * Tries Basic authentication first when the proxy offers it.
     * Falls back to NTLM authentication if Basic is not offered or still answered with 407.
     * Sends the request body a second time with authentication headers.
     *
     * @param fields the original request header fields to retry
     * @param sendClose whether the client asked to close the connection
     * @param response the 407 response header fields
     * @return true if authentication succeeded and the retry returned non-407
     */
    protected final boolean retryWithAuthentication(HttpFields fields, boolean sendClose, HttpFields response) {
        // Checked exceptions from the retry are rethrown unchanged without being declared.
        try {
            if (!(listener instanceof AuthInfoProvider)) {
                return false;
            }
            ProxyAuthInfo authInfo = ((AuthInfoProvider) listener).getExternalProxy(event.getProtocol());
            if (authInfo == null || !authInfo.isRequiresAuthentication()) {
                return false;
            }

            boolean basicOfferedByProxy = false;
            HttpFields latestResponse = response;
            String[] authenticateValues = response.getFieldValues("Proxy-Authenticate");
            if (authenticateValues != null) {
                for (String authenticateValue : authenticateValues) {
                    if (authenticateValue.toUpperCase().startsWith("Basic".toUpperCase())) {
                        basicOfferedByProxy = true;
                        break;
                    }
                }
            }

            if (basicOfferedByProxy) {
                // The 407 body must be consumed before the same connection carries the retry; if
                // that closed the connection, a fresh one is needed.
                boolean connectionConsumed = relayResponse(fields, response, sendClose, true);
                if (connectionConsumed && !reconnect()) {
                    throw new ProxyException("Cannot reconnect this stream to continue Basic negotiation");
                }

                fields = fields.clone();

                AuthInfoProvider provider = (AuthInfoProvider) listener;
                String protocol = event.getProtocol();
                Fields basicFields = fields;
                String proto = protocol;
                AuthInfoProvider provider1 = provider;
                ProxyAuthInfo authInfo1 = provider.getExternalProxy(proto);

                // Basic credentials are the Base64 of "username:password"; for example "a:b"
                // becomes "Basic YTpi".
                if (authInfo1.isRequiresAuthentication()) {
                    String credentials = authInfo1.getUsername() + ":" + authInfo1.getPassword();
                    String encoded = Base64.getEncoder().encodeToString(credentials.getBytes());
                    basicFields.addField("Proxy-Authorization", "Basic " + encoded);
                }

                sendBufferedBody(fields, true);
                latestResponse = readResponseHeader(false);

                boolean retrySuccess = latestResponse.getResponseStatus() != 407;
                if (retrySuccess) {
                    return true;
                }
            }

            NtlmHandshake handshake = ProxyAuthSupport.createNtlmHandshake(latestResponse, authInfo);
            if (handshake == null) {
                return false;
            }

            boolean connectionConsumed = relayResponse(fields, latestResponse, sendClose, true);
            if (connectionConsumed && !reconnect()) {
                throw new ProxyException("Cannot reconnect this stream to continue NTLM negotiation");
            }

            // NTLM needs two round trips on one connection, so Keep-alive is forced and the 407
            // body is consumed between steps.
            HttpFields ntlmFields1 = fields.clone();
            ntlmFields1.removeField("Proxy-Authorization");

            String message1 = jcifs.util.Base64.encode(handshake.getMessage().toByteArray());
            ntlmFields1.addField("Proxy-Authorization", handshake.getHost() + " " + message1);
            ntlmFields1.removeField("Proxy-Connection");
            ntlmFields1.addField("Proxy-Connection", "Keep-alive");

            sendBufferedBody(ntlmFields1, true);
            HttpFields ntlmChallenge = readResponseHeader(true);

            if (ntlmChallenge.getResponseStatus() == 407) {
                NtlmHandshake h2 = ProxyAuthSupport.createNtlmHandshake(ntlmChallenge, authInfo);
                if (h2 != null) {
                    relayResponse(ntlmFields1, ntlmChallenge, false, true);

                    ntlmFields1.removeField("Proxy-Authorization");
                    String message2 = jcifs.util.Base64.encode(h2.getMessage().toByteArray());
                    ntlmFields1.addField("Proxy-Authorization", h2.getHost() + " " + message2);

                    sendBufferedBody(ntlmFields1, true);
                    response = readResponseHeader(false);

                    boolean retrySuccess2 = response.getResponseStatus() != 407;
                    if (retrySuccess2) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Throwable thrown) {
            // Any checked exception from the retry, such as IOException or ProxyException, is
            // rethrown as-is even though this method declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Relays the request body (if any) from the client to the outgoing connection.
     * Determines body reading strategy based on Content-Length and Transfer-Encoding.
     * Supports buffered transmission for proxy authentication retries.
     *
     * @param fields the request header fields (used for Content-Length and Transfer-Encoding)
     * @param isRetry true if this is a retry with authentication (event tracking and listener callbacks are skipped)
     * @throws ProxyException if proxy-level processing fails
     * @throws IOException if a stream I/O error occurs
     */
    public final void relayRequestBody(Fields fields, boolean isRetry) throws ProxyException, IOException {
        boolean isChunked = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
        boolean bufferBody = event.isBufferRequestBody() && !isRetry;
        OutputStream bodyOutput = null;

        InputStream bodyInput;
        long contentLength;

        if (isChunked) {
            bodyInput = new ChunkedInputStream(clientInput);
            // Chunked bodies have no declared length; the maximum value makes the copy loop run
            // until the chunked stream signals end.
            contentLength = 0x7fffffffffffffffL;
        } else {
            contentLength = fields.getLongField("Content-Length");

            if (bufferBody && contentLength > 20971520) {
                LOG.warning("Requested to buffer request body but it is too large (" + contentLength + ") for " + event);
                bufferBody = false;
            }

            if (contentLength == 0) {
                bodyInput = new LimitedInputStream(clientInput, 0L);
            } else if (contentLength < 0) {
                bodyInput = null;
            } else {
                bodyInput = clientInput;
            }
        }

        boolean hasBody = bodyInput != null;

        boolean isHttp2Input = clientInput instanceof Http2InputStream;
        boolean outputIsBuffered = bufferBody;
        boolean outputIsPersistent = isChunked;
        boolean hasContentToRead = contentLength > 0;
        boolean canStreamDirect = connection instanceof Http2StreamConnection;
        boolean canStreamHttp2 = hasContentToRead && canStreamDirect;
        boolean shouldSignalEnd;
        // For an HTTP/2 client the request stream is ended early unless the body will be streamed
        // to a direct connection with a known positive length.
        if (outputIsBuffered || outputIsPersistent || !canStreamHttp2) {
            shouldSignalEnd = isHttp2Input;
        } else {
            shouldSignalEnd = false;
        }

        if (shouldSignalEnd) {
            Http2InputStream http2Input = (Http2InputStream) clientInput;
            http2Input.sendEndStream();
        }

        if (!isRetry) {
            event.setRequestBeginTime(new Date());
        }

        if (!bufferBody) {
            writeRequestHeader(fields, isRetry, hasBody);
        }

        if (hasBody) {
            OutputStream requestBuffer = null;

            if (bufferBody) {
                // The cap keeps the initial capacity within int range; bodies over 20 MB were
                // already excluded from buffering above.
                requestBuffer = new ByteArrayOutputStream((int) Math.min(contentLength, MAX_BUFFERED_BODY_SIZE));
            } else if (isChunked) {
                OutputStream relayStream = new RelayOutputStream(connection.getStream());
                bodyOutput = new ChunkedOutputStream(relayStream);
            } else {
                bodyOutput = new RelayOutputStream(connection.getStream());
            }

            long bytesRead = 0;

            if (contentLength > 0) {
                while (bytesRead < contentLength) {
                    int chunkSize = (int) Math.min(contentLength - bytesRead, BUFFER_SIZE);
                    int read = bodyInput.read(buffer, 0, chunkSize);

                    if (read == -1) {
                        break;
                    }
                    bytesRead += read;

                    if (!isRetry) {
                        event.setRequestSize(bytesRead);
                        listener.fireReceivingRequestBody(event, buffer, read);
                    }

                    if (bufferBody) {
                        requestBuffer.write(buffer, 0, read);
                    } else {
                        bodyOutput.write(buffer, 0, read);
                    }
                }
            } else if (!isRetry) {
                event.setRequestSize(0);
                listener.fireReceivingRequestBody(event, buffer, 0);
            }

            if (bufferBody) {
                requestBuffer.close();
                byte[] buf = ((ByteArrayOutputStream) requestBuffer).toByteArray();
                event.setReceivingBuffer(buf);
                event.setReceivingBufferLength(buf.length);
            } else if (!isRetry) {
                event.setReceivingBuffer(null);
                event.setReceivingBufferLength(0);
            }

            if (!isRetry) {
                event.setRequestSize(bytesRead);
                listener.fireReceivedRequest(event);
            }
        } else if (!isRetry) {
            event.setRequestSize(0);
            event.setReceivingBuffer(null);
            event.setReceivingBufferLength(0);
            listener.fireReceivedRequest(event);
        }

        // A buffered body is sent only after it is fully read, with a Content-Length rewritten to
        // the buffer size, which lets an auth retry send it again.
        if (bufferBody) {
            sendBufferedBody(event.getRequestHeader(), isRetry);
            return;
        }

        connection.getStream().reset();
        if (bodyOutput != null) {
            bodyOutput.close();
        } else {
            connection.getStream().flush();
        }

        if (!isRetry) {
            event.setRequestCompleteTime(new Date(System.currentTimeMillis()));
        }
    }

    private void ensureConnectionOpen() throws ProxyException, IOException {
        if (!connection.isAvailable()) {
            if (!canReconnect()) {
                throw new RemoteServerClosedConnectionException("Remote server closed the connection before receiving request header");
            }
        }
    }

    private void sendBufferedBody(Fields fields, boolean sendClose) throws ProxyException, IOException {
        boolean isChunked = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
        byte[] bodyToSend = event.getReceivingBuffer();

        // The stored buffer may be longer than its valid length, so only the first
        // getReceivingBufferLength() bytes are sent.
        if (bodyToSend != null && bodyToSend.length != event.getReceivingBufferLength()) {
            byte[] fresh = new byte[event.getReceivingBufferLength()];
            System.arraycopy(bodyToSend, 0, fresh, 0, event.getReceivingBufferLength());
            bodyToSend = fresh;
        }

        if (!isChunked && bodyToSend != null) {
            int length = bodyToSend.length;
            fields.removeField("Content-Length");
            fields.addField("Content-Length", String.valueOf(length));
        }

        if (!sendClose) {
            event.setRequestBeginTime(new Date());
        }

        boolean hasBody = bodyToSend != null;
        writeRequestHeader(fields, sendClose, hasBody);

        OutputStream bodyOutput = null;

        if (hasBody) {
            WriteCountingStream writeCounter = new WriteCountingStream(connection.getStream());
            if (isChunked) {
                OutputStream relayStream = new RelayOutputStream(writeCounter);
                bodyOutput = new ChunkedOutputStream(relayStream);
            } else {
                bodyOutput = new RelayOutputStream(writeCounter);
            }

            bodyOutput.write(bodyToSend, 0, bodyToSend.length);

            if (!sendClose) {
                int byteCount = (int) writeCounter.getByteCount();
                event.setRequestSize(byteCount);
            }
        } else if (!sendClose) {
            event.setRequestSize(0);
        }

        connection.getStream().reset();

        if (bodyOutput != null) {
            bodyOutput.close();
        }
        connection.getStream().flush();

        if (!sendClose) {
            event.setRequestCompleteTime(new Date(System.currentTimeMillis()));
        }
    }

    private void writeRequestHeader(Fields fields, boolean sendClose, boolean hasBody) throws ProxyException, IOException {
        if (!connection.isAvailable() && !canReconnect()) {
            throw new RemoteServerClosedConnectionException("Remote server closed the connection before receiving request header");
        }

        // A failed header write on a kept-alive connection reconnects and tries again; any other
        // failure is thrown. Each retry reconnects, so the loop runs only while reconnection is
        // possible.
        while (true) {
            try {
                IndexedFields indexedFields = connection.getStream().writeFields(fields, hasBody);

                if (!sendClose) {
                    event.setRequestHeaderSize(indexedFields.getIndex());
                }
                return;
            } catch (IOException e) {
                if (!(event.isKeptAlive() && canReconnect())) {
                    throw e;
                }
            }
        }
    }

    /**
     * Only SocketRemoteConnection can reconnect, and this call performs the reconnect rather than only
     * testing for it.
     */
    private boolean canReconnect() throws ProxyException, IOException {
        if (connection instanceof SocketRemoteConnection) {
            return reconnect();
        } else {
            return false;
        }
    }

    private boolean reconnect() throws ProxyException, IOException {
        if (connection instanceof SocketRemoteConnection) {
            SocketRemoteConnection proxy = (SocketRemoteConnection) connection;
            proxy.reconnect(event);
            event.setKeptAlive(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads a response header from the incoming connection.
     * Handles 100 Continue responses by sending the 100 to the client
     * and reading the next response header.
     * Updates the event with response header size, timing, and tracking.
     *
     * @param internal true if this is an internal retry (header size and timing not tracked)
     * @return the parsed HTTP response header fields
     * @throws IOException if a stream I/O error occurs
     */
    public final HttpFields readResponseHeader(boolean internal) throws IOException {
        connection.getEndpoint().beginMessage();
        HttpFields fields;
        try {
            fields = connection.getEndpoint().readHeaders();
        } catch (EOFException e) {
            throw new RemoteServerClosedConnectionException("Remote server closed the connection before sending response header");
        }

        // Interim 100 Continue headers are forwarded to the client at once; their size accumulates
        // into the final header, and the last status line is recorded in a marker field.
        while (fields.getResponseStatus() == 100) {
            clientOutput.writeFields(fields, true);
            clientOutput.flush();

            String firstLine = fields.getFirstLine();
            long size = fields.getRawSize();

            fields = connection.getEndpoint().readHeaders();
            fields.setRawSize(fields.getRawSize() + size);
            fields.addField("X-Charles-Received-Continue", "" + firstLine);
        }

        event.setResponseHeader(fields);

        if (!internal) {
            event.setResponseHeaderSize((int) fields.getRawSize());
            event.setResponseBeginTime(new Date(fields.getReceiveTime()));
        }

        return fields;
    }

    /**
     * Reads the full response (header and body), modifies it as needed,
     * and relays it to the client. Handles chunked encoding, content decoding,
     * buffering, and response rewriting (e.g., authentication headers).
     *
     * @param requestFields  the original request header fields
     * @param responseFields  the response header fields
     * @param sendClose     true if the client asked to close the connection
     * @param isRetry       true if this is an auth retry (response will be discarded)
     * @return true if the connection should be closed after this response
     * @throws ProxyException if proxy-level processing fails
     * @throws IOException if a stream I/O error occurs
     */
    public final boolean relayResponse(HttpFields requestFields, HttpFields responseFields, boolean sendClose, boolean isRetry) throws ProxyException, IOException {
        if (!isRetry) {
            listener.fireReceivedResponseHeader(event);
        }

        long contentLength = responseFields.getLongField("Content-Length");

        MeteredInputStream bodyInput = new MeteredInputStream(connection.getEndpoint());
        InputStream bodyStream = bodyInput;

        boolean shouldClose;
        if (!proxyMode) {
            shouldClose = responseFields.getField("Connection") != null && responseFields.getField("Connection").equalsIgnoreCase("Close");
        } else {
            shouldClose = responseFields.getField("Proxy-Connection") != null ? responseFields.getField("Proxy-Connection").equalsIgnoreCase("Close") : (responseFields.getField("Connection") != null && responseFields.getField("Connection").equalsIgnoreCase("Close"));
        }

        boolean clientCanChunked = false;

        // A pre-1.1 request from a proxy client always ends with a close; otherwise the connection
        // is kept only if both sides are 1.1 or the response says Keep-alive.
        if (!serverMode && !(requestFields.getHttpVersion() >= 1.1)) {
            shouldClose = true;
        } else {
            boolean bothHttp11 = ((requestFields.getHttpVersion() >= 1.1) && (responseFields.getHttpVersion() >= 1.1));
            boolean hasKeepAlive = false;
            if (!proxyMode) {
                hasKeepAlive = responseFields.getField("Connection") != null && responseFields.getField("Connection").equalsIgnoreCase("Keep-alive");
            } else {
                hasKeepAlive = responseFields.getField("Proxy-Connection") != null && responseFields.getField("Proxy-Connection").equalsIgnoreCase("Keep-alive");
            }
            if (!bothHttp11 && !hasKeepAlive) {
                shouldClose = true;
            }
        }

        double clientVersion = requestFields.getHttpVersion();
        boolean isHttp11AndBelow2 = clientVersion >= 1.1 && clientVersion < 2.0;
        boolean isHttp2Client = this.clientOutput instanceof Http2OutputStream;

        clientCanChunked = isHttp11AndBelow2 && !isHttp2Client;

        boolean isChunkedInput = false;
        boolean outputIsChunked = false;

        String transferEncoding = responseFields.getField("Transfer-Encoding");
        boolean isChunked = transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked");

        if (isChunked) {
            bodyStream = new ChunkedInputStream(bodyStream);
            isChunkedInput = true;
            outputIsChunked = true;
        }

        boolean bodyIsEmpty = false;
        int statusCode = responseFields.getResponseStatus();
        String requestMethod = event.getMethod();

        // These statuses and HEAD responses carry no body by HTTP rules, so any Content-Length
        // they carry is ignored and nothing is read after the header.
        boolean skipBody = (statusCode == 304 || statusCode == 204 || statusCode == 205 || statusCode / 100 == 1 || "HEAD".equalsIgnoreCase(requestMethod));
        boolean hasContent = !skipBody;

        if (!hasContent) {
            bodyIsEmpty = true;
            contentLength = 0;
            bodyStream = null;
            clientCanChunked = false;
        }

        if (isChunkedInput) {
            contentLength = -1;
        }

        // With neither a length nor chunking, the body ends only when the server closes, so the
        // connection cannot be reused.
        if (contentLength == -1 && !isChunkedInput) {
            if (!shouldClose) {
                shouldClose = true;
            }
        }

        if (contentLength != -1 && bodyStream != null) {
            bodyStream = new LimitedInputStream(bodyStream, contentLength);
        }

        String contentEncoding = responseFields.getField("Content-Encoding");
        if (contentEncoding != null && !serverMode) {
            // Encoded bodies are decoded for HTTP/1.0 clients only, marked here so that decoding
            // applies later in this method.
            if (requestFields.getHttpVersion() <= 1.0) {
                if (!isRetry) {
                    if (!bodyIsEmpty) {
                        event.setWantResponseBodyDecoded();
                    }
                }
            }
        }

        boolean shouldBufferBody = event.isBufferResponseBody() && !isRetry;
        if (shouldBufferBody) {
            if (contentLength > MAX_BUFFERED_BODY_SIZE) {
                LOG.warning("Requested to buffer response body but it is too large (" + contentLength + ") for " + event);
                shouldBufferBody = false;
            }
        }

        boolean needsRewrite = shouldBufferBody;
        InputStream preDecodeBody = bodyStream;

        boolean canDecode = contentEncoding != null && event.isWantResponseBodyDecoded() && bodyStream != null;
        if (canDecode) {
            InputStream decodedStream = ContentEncodings.wrapDecoder(bodyStream, ContentEncodings.normalizeEncoding(contentEncoding));
            if (decodedStream != bodyStream) {
                bodyStream = decodedStream;
                needsRewrite = true;
                event.setResponseBodyDecoded(true);
            }
        }

        if (shouldBufferBody) {
            ByteArrayOutputStream bufferBody = null;
            if (bodyStream != null) {
                bufferBody = new ByteArrayOutputStream(contentLength > 0 ? (int) contentLength : 1024);
                int bytesRead = bodyStream.read(buffer, 0, BUFFER_SIZE);
                while (bytesRead != -1) {
                    event.setResponseSize(bodyInput.getByteCount());
                    listener.fireReceivingResponseBody(event, buffer, bytesRead);
                    bufferBody.write(buffer, 0, bytesRead);
                    bytesRead = bodyStream.read(buffer, 0, BUFFER_SIZE);
                }

                // Same drain as in the streaming path: the decoder may stop before the raw body
                // ends, and leftover bytes would corrupt the next response read from this
                // connection.
                int drained;
                do {
                    drained = preDecodeBody.read(buffer, 0, BUFFER_SIZE);
                } while (drained != -1);
                byte[] bodyBytes = bufferBody.toByteArray();
                event.setReceivingBuffer(bodyBytes);
                event.setReceivingBufferLength(bufferBody.size());
            } else {
                event.setReceivingBuffer(null);
                event.setReceivingBufferLength(0);
            }

            event.setResponseSize(bodyInput.getByteCount());
            event.setEndTime(new Date());
            listener.fireReceivedResponse(event);
        }

        HttpFields modifiedResponse = (HttpFields) event.getResponseHeader().clone();
        if (isChunkedInput) {
            modifiedResponse.removeField("Transfer-Encoding");
        }

        if (event.isResponseBodyDecoded()) {
            modifiedResponse.removeField("Content-Encoding");
        }

        if (!serverMode) {
            boolean hasWwwAuth = modifiedResponse.getField("WWW-Authenticate") != null;
            if (hasWwwAuth) {
                String[] authValues = modifiedResponse.getFieldValues("WWW-Authenticate");
                // An NTLM challenge in WWW-Authenticate is turned into a 407 with
                // Proxy-Authenticate, and the connection is kept open because NTLM binds
                // authentication to one connection.
                if (authValues != null && ProxyAuthSupport.hasNtlmChallenge(authValues)) {
                    for (String value : authValues) {
                        modifiedResponse.addField("Proxy-Authenticate", value);
                    }
                    modifiedResponse.removeField("WWW-Authenticate");

                    String version = event.getProtocolVersion();
                    if (version != null) {
                        modifiedResponse.setResponseStatus(version, 407, "Proxy Authentication Required");
                    } else {
                        modifiedResponse.setResponseStatus("HTTP/1.0", 407, "Proxy Authentication Required");
                    }
                    if (ProxyAuthSupport.hasNtlmOffer(authValues)) {
                        shouldClose = false;
                    }
                }
            }

            boolean hasProxyAuth = proxyMode && modifiedResponse.getField("Proxy-Authenticate") != null;
            if (hasProxyAuth) {
                String[] authValues = modifiedResponse.getFieldValues("Proxy-Authenticate");
                if (authValues != null && ProxyAuthSupport.hasNtlmOffer(authValues)) {
                    shouldClose = false;
                }
            }
        }

        boolean outputChunked = outputIsChunked;
        // A decoded or buffered body changes length, so the original Content-Length no longer
        // holds: clients that accept chunking get chunked output, others get no length and a
        // closed connection to mark the body's end.
        if (needsRewrite) {
            boolean hasContentLength = contentLength != -1;
            boolean versionAllowsChunk = clientCanChunked;

            if (!versionAllowsChunk) {
                if (hasContentLength) {
                    modifiedResponse.removeField("Content-Length");
                }
                shouldClose = true;
            } else {
                outputChunked = true;
            }
        }

        // Chunked input is re-chunked only for an HTTP/1.x client that is not HTTP/2; otherwise
        // the body is sent unframed and the close marks its end.
        if (outputChunked) {
            boolean canChunk = clientCanChunked;
            if (canChunk) {
                modifiedResponse.removeField("Content-Length");
                modifiedResponse.addField("Transfer-Encoding", "chunked");
            } else {
                outputChunked = false;
                modifiedResponse.removeField("Content-Length");
                shouldClose = true;
            }
        }

        HttpRequestWriter out = clientOutput;
        if (isRetry) {
            // Auth retry responses are read and discarded through a null writer so the client
            // never sees the intermediate 407.
            NullOutputStream nullStream = new NullOutputStream();
            out = new HttpRequestWriter(nullStream);
        }

        if (sendClose) {
            shouldClose = true;
        }

        modifiedResponse.removeField("Connection");
        modifiedResponse.removeField("Proxy-Connection");
        if (shouldClose) {
            if (!serverMode) {
                modifiedResponse.addField("Proxy-Connection", "Close");
            } else {
                modifiedResponse.addField("Connection", "Close");
            }
        } else if (!serverMode) {
            modifiedResponse.addField("Proxy-Connection", "Keep-alive");
        } else {
            modifiedResponse.addField("Connection", "Keep-alive");
        }

        // The outbound request is finished before relaying unless the body is streamed straight to
        // an HTTP/2 client.
        if (shouldBufferBody || needsRewrite || isRetry || !(this.clientOutput instanceof Http2OutputStream)) {
            connection.flushOutput();
        }

        OutputStream bodyOutput = new RelayOutputStream(out);
        if (outputChunked) {
            bodyOutput = new ChunkedOutputStream(bodyOutput);
        }

        boolean persistentKeepAlive = false;

        if (!shouldBufferBody) {
            IndexedFields indexedFields = out.writeFields(modifiedResponse, !bodyIsEmpty);
            event.setResponseHeader(indexedFields.getFields());

            out.flush();

            if (!bodyIsEmpty) {
                if (!isRetry) {
                    listener.fireReceivingResponseBody(event, buffer, 0);
                }

                // Reads come from the decoded stream when decoding applies, while the response
                // size is taken from the metered raw stream, so the recorded size counts bytes on
                // the wire, not decoded bytes.
                for (int bytesRead = bodyStream.read(buffer, 0, BUFFER_SIZE); bytesRead != -1; bytesRead = bodyStream.read(buffer, 0, BUFFER_SIZE)) {
                    if (!isRetry) {
                        event.setResponseSize(bodyInput.getByteCount());
                        listener.fireReceivingResponseBody(event, buffer, bytesRead);
                    }

                    try {
                        bodyOutput.write(buffer, 0, bytesRead);
                        // Flushes on a short read or when no more input is ready, so slow or
                        // streaming responses reach the client promptly, while full buffers with
                        // more data waiting are batched.
                        if (bytesRead != BUFFER_SIZE || bodyStream.available() == 0) {
                            bodyOutput.flush();
                        }
                    } catch (IOException e) {
                        // Once some of the body has been read, a write failure is taken as the
                        // client going away mid-response; the loop stops and the connection is
                        // marked to close and reported as an error below. A failure before any
                        // body byte was read is rethrown.
                        if (bodyInput.getByteCount() != 0) {
                            persistentKeepAlive = true;
                            break;
                        } else {
                            throw e;
                        }
                    }
                }

                if (!persistentKeepAlive) {
                    // Drains whatever the decoder left unread from the raw body so the next
                    // response on a kept-alive connection starts at its header, not inside the
                    // leftover body.
                    for (int bytesRead = preDecodeBody.read(buffer, 0, BUFFER_SIZE); bytesRead != -1; bytesRead = preDecodeBody.read(buffer, 0, BUFFER_SIZE)) {
                    }
                }

                if (!isRetry) {
                    event.setReceivingBuffer(null);
                    event.setReceivingBufferLength(0);

                    event.setResponseSize(bodyInput.getByteCount());
                }
            } else if (!isRetry) {
                event.setReceivingBuffer(null);
                event.setReceivingBufferLength(0);
                event.setResponseSize(0);
            }

            if (!isRetry) {
                event.setEndTime(new Date());
                listener.fireReceivedResponse(event);
            }
        } else {
            boolean hasBufferedData = event.getReceivingBufferLength() > 0;
            IndexedFields indexedFields = out.writeFields(modifiedResponse, hasBufferedData);
            event.setResponseHeader(indexedFields.getFields());

            out.flush();

            if (hasBufferedData) {
                try {
                    byte[] bufData = event.getReceivingBuffer();
                    int bufLen = event.getReceivingBufferLength();
                    bodyOutput.write(bufData, 0, bufLen);
                } catch (IOException e) {
                    // Same rule for the buffered path: a write failure after body bytes were read
                    // is reported as an error instead of being thrown.
                    if (bodyInput.getByteCount() != 0) {
                        persistentKeepAlive = true;
                    } else {
                        throw e;
                    }
                }
            }
        }

        out.reset();

        try {
            bodyOutput.close();
        } catch (IOException e) {
            shouldClose = true;
        }

        if (persistentKeepAlive) {
            shouldClose = true;

            event.setException(new ProxyException("Client closed connection before receiving entire response"));
            listener.fireTransactionException(event);
        }

        if (!isRetry) {
            listener.fireTransactionComplete(event);
        }

        return shouldClose;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates unchanged; the
        // declared RuntimeException return type only lets callers write "throw sneakyThrow(t)" so
        // the compiler sees the path end.
        throw (T) thrown;
    }
}
