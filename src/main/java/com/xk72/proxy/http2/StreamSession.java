package com.xk72.proxy.http2;

import com.app.proxy.ProxyException;
import com.xk72.proxy.relay.ClientConnection;
import com.xk72.proxy.http.ExchangeHandler;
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

    private final int streamId;
    
    // request peer wrapper
    private final Http11SocketWrapper request;
    
    // response peer wrapper
    private final StreamResponseWrapper response;

    public StreamSession(String connectionName, StreamTable streamManager, ClientConnection exchange, int streamId, Http11SocketWrapper request, StreamResponseWrapper response) {
        this.connectionName = connectionName;
        this.streamManager = streamManager;
        this.exchange = exchange;
        this.streamId = streamId;
        this.request = request;
        this.response = response;
    }
    
    public final void start() {
        BackgroundTasks.submit(this);
    }
    
    public final int getStreamId() {
        return streamId;
    }
    
    public final Http11SocketWrapper getRequest() {
        return request;
    }
    
    public final StreamResponseWrapper getResponse() {
        return response;
    }

    @Override
    public final void run() {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, connectionName + " stream " + streamId + " starting");
        }
        try {
            try {
                ExchangeHandler handler = new ExchangeHandler(exchange);
                handler.handle(request, response);
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Unexpected error handling stream " + streamId, e);
            } catch (ProxyException e) {
                LOG.log(Level.SEVERE, "Error handling stream " + streamId, e);
                throw new RuntimeException(e);
            } 
        } finally {
            streamManager.removeStream(streamId);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, connectionName + " stream " + streamId + " finished");
            }
        }
    }
    
}
