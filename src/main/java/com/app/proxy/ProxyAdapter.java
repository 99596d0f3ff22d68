/*
 * Implements every ProxyListener callback as an empty method. A listener can extend this class and
 * override only the transaction, body and WebSocket events it cares about, and the rest do
 * nothing.
 */
package com.app.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

public class ProxyAdapter implements ProxyListener {
    @Override
    public void transactionConnect(ProxyEvent event) {
    }

    @Override
    public void receivedRequestAddress(ProxyEvent event) {
    }

    @Override
    public void receivedRequestURL(ProxyEvent event) {
    }

    /**
     * This is one of two callbacks here that declare ProxyException, so an override may throw it.
     * Overrides of the other callbacks cannot throw checked exceptions.
     */
    @Override
    public void receivedRequest(ProxyEvent event) throws ProxyException {
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
    }

    @Override
    public void resolvingRemote(ProxyEvent event) {
    }

    @Override
    public void connectingToRemote(ProxyEvent event) {
    }

    @Override
    public void connectedToRemote(ProxyEvent event) {
    }

    /**
     * Like receivedRequest, an override of this may throw ProxyException.
     */
    @Override
    public void receivedResponse(ProxyEvent event) throws ProxyException {
    }

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
    }

    @Override
    public void receivingRequestBody(ProxyEvent event, byte[] data, int length) {
    }

    @Override
    public void receivingResponseBody(ProxyEvent event, byte[] data, int length) {
    }

    @Override
    public void webSocketEstablished(ProxyEvent event) {
    }

    @Override
    public void receivingRequestWebSocketMessage(ProxyEvent event, WebSocketMessage message) {
    }

    @Override
    public void receivingResponseWebSocketMessage(ProxyEvent event, WebSocketMessage message) {
    }

    @Override
    public void requestWebSocketMessageParsingAborted(ProxyEvent event) {
    }

    @Override
    public void responseWebSocketMessageParsingAborted(ProxyEvent event) {
    }

    @Override
    public void transactionException(ProxyEvent event) {
    }

    @Override
    public void transactionComplete(ProxyEvent event) {
    }

    @Override
    public void transactionBlocked(ProxyEvent event) {
    }

    /**
     * This does nothing here as well; a subclass that must react to cancellation has to override
     * it.
     */
    @Override
    public void cancelTransaction(ProxyEvent event) {
    }
}
