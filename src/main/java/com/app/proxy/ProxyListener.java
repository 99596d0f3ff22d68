/*
 * Lists the callbacks a listener gets for each transaction: connection, request address, URL,
 * headers and body, remote resolution and connect, response headers and body, WebSocket setup and
 * messages, and one closing event.
 */
package com.app.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.EventListener;

/**
 * Receives the events of each proxied transaction, in lifecycle order from transactionConnect to
 * transactionComplete (or transactionException / transactionBlocked).
 */
public interface ProxyListener extends EventListener {
    void transactionConnect(ProxyEvent event);

    void receivedRequestAddress(ProxyEvent event);

    void receivedRequestURL(ProxyEvent event);

    /**
     * receivedRequest and receivedResponse are the only callbacks that may throw ProxyException.
     */
    void receivedRequest(ProxyEvent event) throws ProxyException;

    void receivedRequestHeader(ProxyEvent event);

    void resolvingRemote(ProxyEvent event);

    void connectingToRemote(ProxyEvent event);

    void connectedToRemote(ProxyEvent event);

    void receivedResponse(ProxyEvent event) throws ProxyException;

    void receivedResponseHeader(ProxyEvent event);

    /**
     * Called once per body chunk; length tells how many bytes of data belong to it.
     */
    void receivingRequestBody(ProxyEvent event, byte[] data, int length);

    void receivingResponseBody(ProxyEvent event, byte[] data, int length);

    void webSocketEstablished(ProxyEvent event);

    void receivingRequestWebSocketMessage(ProxyEvent event, WebSocketMessage message);

    void receivingResponseWebSocketMessage(ProxyEvent event, WebSocketMessage message);

    void requestWebSocketMessageParsingAborted(ProxyEvent event);

    void responseWebSocketMessageParsingAborted(ProxyEvent event);

    void transactionException(ProxyEvent event);

    void transactionComplete(ProxyEvent event);

    void transactionBlocked(ProxyEvent event);

    void cancelTransaction(ProxyEvent event);
}
