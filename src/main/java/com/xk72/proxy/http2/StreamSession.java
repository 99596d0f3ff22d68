/*
 * Runs one HTTP/2 stream as a background task. start submits it, and run builds an
 * AbstractHttpProxyHandler for the exchange and hands it the request and response wrappers.
 * Runtime errors are logged at SEVERE instead of being thrown. Whatever the outcome, the stream is
 * then removed from the StreamTable by its id.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.relay.ClientConnection;
import com.xk72.proxy.http.AbstractHttpProxyHandler;
import com.renleto.util.BackgroundTasks;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a single stream.
 */
final public class StreamSession implements Runnable {

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http2.Http2ProxyHandler.StreamHandler");
    
    // name of the top-level connection
    private final String connectionName;
    
    // connection manager
    private final StreamTable streamManager;
    
    // exchange
    private final ClientConnection exchange;

    /**
     * Used for logging and as the key when removing the stream from the table.
     */
    private final int streamId;
    
    // request peer wrapper
    private final Http11SocketWrapper request;
    
    // response peer wrapper
    private final Http2StreamConnection response;

    public StreamSession(String connectionName, StreamTable streamManager, ClientConnection exchange, int streamId, Http11SocketWrapper request, Http2StreamConnection response) {
        this.connectionName = connectionName;
        this.streamManager = streamManager;
        this.exchange = exchange;
        this.streamId = streamId;
        this.request = request;
        this.response = response;
    }
    
    /**
     * Hands run to a BackgroundTasks worker instead of running it on the caller's thread.
     */
    public final void start() {
        BackgroundTasks.submit(this);
    }
    
    public final int getStreamId() {
        return streamId;
    }
    
    public final Http11SocketWrapper getRequest() {
        return request;
    }
    
    public final Http2StreamConnection getResponse() {
        return response;
    }

    @Override
    public final void run() {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, connectionName + " stream " + streamId + " starting");
        }
        try {
            try {
                AbstractHttpProxyHandler handler = new AbstractHttpProxyHandler(exchange);
                // Blocks until the request and response exchange for this stream has been handled.
                handler.handleClient(request, response);
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Unexpected error handling stream " + streamId, e);
            }
        } finally {
            // Done in finally, so the stream is removed even after an exception.
            streamManager.removeStream(streamId);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, connectionName + " stream " + streamId + " finished");
            }
        }
    }
    
}
