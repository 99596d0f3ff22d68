/*
 * Declares a proxy server's controls and its event dispatch: starting and stopping a listener on a
 * port, choosing an external proxy per protocol and host, filtering client addresses, and fanning
 * transaction events out to registered ProxyListeners. Each fire method matches the ProxyListener
 * callback of the same stem. Those declaring ProxyException can end the transaction by throwing,
 * such as ProxyDenyException for an error response or ProxyAbortException for a dropped
 * connection.
 */
package com.app.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.IOException;

/**
 * A proxy server: its lifecycle, external proxy and access settings, listeners, and the events it
 * fires to them for each transaction.
 */
public interface ProxyAware {
    void start(int port) throws IOException;

    void stop() throws IOException;

    boolean isRunning();

    boolean isListening();

    int getPort();

    void dispose();

    /**
     * useExternalProxy decides per host and protocol; getExternalProxy gives the proxy to use for
     * a protocol.
     */
    boolean useExternalProxy(String host, String protocol);

    ProxyAuthInfo getExternalProxy(String protocol);

    /**
     * Takes the SSLRootCertificateListener that supplies the upstream proxy per protocol and the
     * bypass hosts.
     */
    void setProxyConfig(SSLRootCertificateListener proxyConfig);

    AccessFilter getAccessFilter();

    void setAccessFilter(AccessFilter accessFilter);

    void addProxyListener(ProxyListener listener);

    void removeProxyListener(ProxyListener listener);

    void fireTransactionConnect(ProxyEvent event);

    void fireReceivedRequestAddress(ProxyEvent event);

    void fireReceivedRequestURL(ProxyEvent event);

    void fireReceivedRequestHeader(ProxyEvent event);

    void fireReceivedRequest(ProxyEvent event) throws ProxyException;

    /**
     * data holds the chunk just read; length tells how many of its bytes belong to the chunk.
     */
    void fireReceivingRequestBody(ProxyEvent event, byte[] data, int length) throws ProxyException;

    void fireReceivedResponseHeader(ProxyEvent event);

    void fireReceivingResponseBody(ProxyEvent event, byte[] data, int length) throws ProxyException;

    void fireReceivedResponse(ProxyEvent event) throws ProxyException;

    void fireWebSocketEstablished(ProxyEvent event);

    void fireReceivingRequestWebSocketMessage(ProxyEvent event, WebSocketMessage message) throws ProxyException;

    void fireReceivingResponseWebSocketMessage(ProxyEvent event, WebSocketMessage message) throws ProxyException;

    void fireRequestWebSocketMessageParsingAborted(ProxyEvent event) throws ProxyException;

    void fireResponseWebSocketMessageParsingAborted(ProxyEvent event) throws ProxyException;

    void fireTransactionComplete(ProxyEvent event);

    void fireTransactionException(ProxyEvent event);

    void fireTransactionBlocked(ProxyEvent event);

    void fireCancelTransaction(ProxyEvent event);

    void fireResolvingRemote(ProxyEvent event);

    void fireConnectingToRemote(ProxyEvent event);

    void fireConnectedToRemote(ProxyEvent event);
}
