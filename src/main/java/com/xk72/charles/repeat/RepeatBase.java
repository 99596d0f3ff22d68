/*
 * Replays a recorded Transaction as a new ProxyEvent on a ProxyChain, firing the same lifecycle
 * events a live request would. sendTransaction picks repeatOnce for HTTP/2 headers and
 * repeatTransaction otherwise. Both create the event with a start time, copy the request fields in
 * initEvent, get a connection from the RepeatContext, drive an HttpRelay and then release the
 * connection. Reset and broken-pipe errors are reported as completed transactions and other
 * failures as transaction exceptions; the exception is rethrown either way. Subclasses can adjust
 * each event through prepareEvent.
 */
package com.xk72.charles.repeat;

import com.app.proxy.ProxyAware;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.relay.ProxyChain;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.charles.model.NamedValue;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionEventHelper;
import com.xk72.proxy.http.HttpRelay;
import com.xk72.proxy.http.HttpRemoteConnection;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.io.NullOutputStream;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Date;

public abstract class RepeatBase {
    /**
     * Hook for subclasses, called first in initEvent, before the connect event fires and before
     * any request field is copied; the default does nothing.
     */
    protected void prepareEvent(Transaction transaction, ProxyAware channel, ProxyEvent pe) {
    }

    /**
     * Sends the transaction again: over HTTP/2 when it was recorded over HTTP/2, else over HTTP/1.1.
     */
    protected final ProxyEvent sendTransaction(Transaction transaction, RepeatContext context) throws ProxyException, IOException {
        if (transaction.getRequestHeader() instanceof Http2Fields) {
            return repeatOnce(transaction, context);
        }
        return repeatTransaction(transaction, context);
    }

    /**
     * Replays over HTTP/1.x on a leased connection. Each pass builds a fresh event; the loop
     * repeats only when the server closed a kept-alive connection, and every other outcome returns
     * or throws on that pass.
     */
    protected final ProxyEvent repeatTransaction(Transaction transaction, RepeatContext repeatContext) throws ProxyException, IOException {
        while (true) {
            ProxyChain chain = repeatContext.getProxyChain();
            ProxyEvent proxyEvent = RepeatBase.createEvent(chain, repeatContext.isSingle());
            try {
                this.initEvent(proxyEvent, transaction, chain);
                FileCopier lease = repeatContext.acquire(proxyEvent);
                HttpRemoteConnection endPoint = lease.getEndPoint();
                boolean keepAlive = false;
                try {
                    InputStream requestBodyStream = transaction.getRequestBodyStream();
                    // A relay result of 1 counts as keep-alive. Whatever the relay writes toward a
                    // client goes to a NullOutputStream, and a null body stream means no request
                    // input. The chain decides whether an external proxy is used for this host and
                    // protocol.
                    keepAlive = new HttpRelay(chain, proxyEvent, requestBodyStream != null ? new ConnectionInput(requestBodyStream) : null, new HttpRequestWriter(new NullOutputStream()), endPoint, chain.useExternalProxy(proxyEvent.getHost(), proxyEvent.getProtocol()), false).relayRequest() == 1;
                } catch (RemoteServerClosedConnectionException serverClosedConnectionException) {
                    // If the server closed a fresh connection, that is a real failure; only a
                    // reused connection earns a retry.
                    if (!proxyEvent.isKeptAlive()) throw serverClosedConnectionException;
                    // the server closed a kept-alive connection, so try again with a new event
                    continue;
                } finally {
                    // Runs before continue and on every exit, so the lease goes back before any
                    // retry; keepAlive stays false when the relay threw.
                    RepeatContext.release(lease, keepAlive);
                }
                return proxyEvent;
            } catch (SocketException socketException) {
                try {
                    this.recoverFromSocketException(chain, proxyEvent, socketException);
                } catch (SocketException innerException) {
                    this.recordFailure(chain, proxyEvent, innerException);
                }
                throw socketException;
            } catch (IOException ioException) {
                try {
                    this.recoverFromIOException(chain, proxyEvent, ioException);
                } catch (IOException innerException) {
                    this.recordFailure(chain, proxyEvent, ioException);
                }
                throw ioException;
            } catch (ProxyException proxyException) {
                this.recordFailure(chain, proxyEvent, proxyException);
                throw proxyException;
            }
        }
    }

    /**
     * Replays over HTTP/2 on a stream opened in the context's session, with no retry. Stream
     * details are recorded and output is flushed before the relay writes; the body input is used
     * only when the transaction has a request body, and release always runs.
     */
    protected final ProxyEvent repeatOnce(Transaction transaction, RepeatContext connector) throws ProxyException, IOException {
        ProxyChain proxyChain = connector.getProxyChain();
        ProxyEvent proxyEvent = RepeatBase.createEvent(proxyChain, connector.isSingle());
        try {
            this.initEvent(proxyEvent, transaction, proxyChain);
            RepeatHttp2Session session = connector.http2Connection(proxyEvent);
            HexParser parser = session.openStream(proxyChain, transaction);
            try {
                parser.getExchange().recordStreamDetails(proxyEvent);
                parser.getExchange().flushOutput();
                HttpRelay relay = new HttpRelay(proxyChain, proxyEvent, transaction.hasRequestBody() ? parser.getContext() : null, parser.getOutputStream(), parser.getExchange(), false, false);
                relay.relayRequest();
            } finally {
                parser.release();
            }
            return proxyEvent;
        } catch (SocketException socketException) {
            try {
                this.recoverFromSocketException(proxyChain, proxyEvent, socketException);
            } catch (SocketException innerException) {
                this.recordFailure(proxyChain, proxyEvent, innerException);
            }
            throw socketException;
        } catch (IOException ioException) {
            try {
                this.recoverFromIOException(proxyChain, proxyEvent, ioException);
            } catch (IOException innerException) {
                this.recordFailure(proxyChain, proxyEvent, ioException);
            }
            throw ioException;
        } catch (ProxyException proxyException) {
            this.recordFailure(proxyChain, proxyEvent, proxyException);
            throw proxyException;
        }
    }

    /**
     * Treats a message containing "Connection reset by peer" or "Broken pipe" as the server ending
     * the exchange: the end time is set and completion fired. Any other message, or none, is
     * rethrown so the caller records it.
     */
    private void recoverFromIOException(ProxyAware channel, ProxyEvent pe, IOException ioException) throws IOException {
        String message = ioException.getMessage();
        if (message != null && message.indexOf("Connection reset by peer") != -1) {
            RepeatBase.markTransactionEnd(pe);
            channel.fireTransactionComplete(pe);
        } else if (message != null && message.indexOf("Broken pipe") != -1) {
            RepeatBase.markTransactionEnd(pe);
            channel.fireTransactionComplete(pe);
        } else {
            throw ioException;
        }
    }

    /**
     * Works like recoverFromIOException but matches "Connection reset", which also covers
     * "Connection reset by peer"; a null message is rethrown.
     */
    private void recoverFromSocketException(ProxyAware channel, ProxyEvent pe, SocketException socketException) throws SocketException {
        String message = socketException.getMessage();
        if (message != null && message.indexOf("Connection reset by peer") != -1) {
            RepeatBase.markTransactionEnd(pe);
            channel.fireTransactionComplete(pe);
        } else if (message != null && message.indexOf("Connection reset") != -1) {
            RepeatBase.markTransactionEnd(pe);
            channel.fireTransactionComplete(pe);
        } else {
            throw socketException;
        }
    }

    private void recordFailure(ProxyAware proxyAware, ProxyEvent proxyEvent, Exception exception) {
        // An event without a start time is not reported.
        if (proxyEvent.getStartTime() == null) {
            return;
        }
        RepeatBase.markTransactionEnd(proxyEvent);
        proxyEvent.setException(exception);
        proxyAware.fireTransactionException(proxyEvent);
    }

    private static void markTransactionEnd(ProxyEvent pe) {
        // Keeps an end time that is already set, so an earlier end is not moved.
        pe.setTransactionEndIfUnset(new Date());
    }

    private static ProxyEvent createEvent(ProxyAware channel, boolean tagWithSelect) {
        ProxyEvent proxyEvent = new ProxyEvent(channel);
        proxyEvent.setStartTime(new Date());
        // When the context is single, the event gets a transaction property Select=true.
        if (tagWithSelect) {
            proxyEvent.addToListAttribute(TransactionEventHelper.TRANSACTION_PROPERTIES, new NamedValue("Select", Boolean.TRUE));
        }
        return proxyEvent;
    }

    private void initEvent(ProxyEvent pe, Transaction transaction, ProxyAware channel) {
        this.prepareEvent(transaction, channel, pe);
        // Connect fires before the fields are set; the address, URL and header events fire after,
        // so their listeners see the copied values.
        channel.fireTransactionConnect(pe);
        pe.setMethod(transaction.getMethod());
        pe.setProtocol(transaction.getProtocol());
        pe.setHost(transaction.getHost());
        pe.setPort(transaction.getPort());
        pe.setFile(transaction.getFile());
        pe.setProtocolVersion(transaction.getProtocolVersion());
        pe.setRequestHeader(transaction.getRequestHeader() != null ? transaction.getRequestHeader().clone() : null);
        // The default port comes from the transaction's protocol, or -1 when the protocol is
        // unsupported.
        pe.setDefaultPort(RepeatBase.protocolIdOf(transaction));
        channel.fireReceivedRequestAddress(pe);
        channel.fireReceivedRequestURL(pe);
        channel.fireReceivedRequestHeader(pe);
    }

    private static int protocolIdOf(Transaction transaction) {
        try {
            return ProtobufSupport.defaultPort(transaction.getProtocol());
        } catch (UnsupportedProtocolException e) {
            return -1;
        }
    }
}
