/*
 * Forwards every proxy callback to a listener chosen per event, so recording can be switched on or
 * off for each transaction. Each method calls selectListener afresh and passes its arguments
 * through unchanged. The router keeps no state besides the fallback ProxyAdapter, and reads the
 * manager's recordingSession and throttleListener on every call.
 */
package com.xk72.charles;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.app.proxy.ProxyListener;
import com.xk72.proxy.websocket.WebSocketMessage;

final class ProxyListenerRouter implements ProxyListener {

    /**
     * Fallback for events that are not recorded; one ProxyAdapter is created per router.
     */
    private final ProxyAdapter defaultListener;
    private ProxyManager proxyManager;

    private ProxyListenerRouter(ProxyManager proxyManager) {
        this.proxyManager = proxyManager;
        this.defaultListener = new ProxyAdapter();
    }

    /**
     * The first match wins. A DONT_RECORD attribute with any non-null value selects the fallback,
     * even when a recording listener is also attached. Next comes a RECORDING_LISTENER attribute,
     * cast to ProxyListener and used directly. Then comes the manager's throttle listener while a
     * recording session is set, and otherwise the fallback. For example, an event with no
     * attributes and a null recordingSession goes to the fallback.
     */
    private ProxyListener selectListener(ProxyEvent event) {
        if (event.getAttribute("com.xk72.charles.ProxyManager.DONT_RECORD") != null) {
            return defaultListener;
        }
        ProxyListener listener = (ProxyListener) event.getAttribute("com.xk72.charles.ProxyManager.RECORDING_LISTENER");
        if (listener != null) {
            return listener;
        }
        // This is read on every callback, so starting or stopping recording partway through a
        // transaction sends its later callbacks to a different listener than its earlier ones.
        if (proxyManager.recordingSession != null) {
            return proxyManager.throttleListener;
        }
        return defaultListener;
    }

    @Override
    public final void cancelTransaction(ProxyEvent event) {
        selectListener(event).cancelTransaction(event);
    }

    @Override
    public final void receivedRequest(ProxyEvent event) throws ProxyException {
        selectListener(event).receivedRequest(event);
    }

    @Override
    public final void receivedRequestAddress(ProxyEvent event) {
        selectListener(event).receivedRequestAddress(event);
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent event) {
        selectListener(event).receivedRequestHeader(event);
    }

    @Override
    public final void receivedRequestURL(ProxyEvent event) {
        selectListener(event).receivedRequestURL(event);
    }

    @Override
    public final void resolvingRemote(ProxyEvent event) {
        selectListener(event).resolvingRemote(event);
    }

    @Override
    public final void connectingToRemote(ProxyEvent event) {
        selectListener(event).connectingToRemote(event);
    }

    @Override
    public final void connectedToRemote(ProxyEvent event) {
        selectListener(event).connectedToRemote(event);
    }

    @Override
    public final void receivedResponse(ProxyEvent event) throws ProxyException {
        selectListener(event).receivedResponse(event);
    }

    @Override
    public final void receivedResponseHeader(ProxyEvent event) {
        selectListener(event).receivedResponseHeader(event);
    }

    @Override
    public final void receivingRequestBody(ProxyEvent event, byte[] b, int offset) {
        selectListener(event).receivingRequestBody(event, b, offset);
    }

    @Override
    public final void receivingResponseBody(ProxyEvent event, byte[] b, int offset) {
        selectListener(event).receivingResponseBody(event, b, offset);
    }

    @Override
    public final void webSocketEstablished(ProxyEvent event) {
        selectListener(event).webSocketEstablished(event);
    }

    @Override
    public final void receivingRequestWebSocketMessage(ProxyEvent event, WebSocketMessage msg) {
        selectListener(event).receivingRequestWebSocketMessage(event, msg);
    }

    @Override
    public final void receivingResponseWebSocketMessage(ProxyEvent event, WebSocketMessage msg) {
        selectListener(event).receivingResponseWebSocketMessage(event, msg);
    }

    @Override
    public final void requestWebSocketMessageParsingAborted(ProxyEvent event) {
        selectListener(event).requestWebSocketMessageParsingAborted(event);
    }

    @Override
    public final void responseWebSocketMessageParsingAborted(ProxyEvent event) {
        selectListener(event).responseWebSocketMessageParsingAborted(event);
    }

    @Override
    public final void transactionComplete(ProxyEvent event) {
        selectListener(event).transactionComplete(event);
    }

    @Override
    public final void transactionConnect(ProxyEvent event) {
        selectListener(event).transactionConnect(event);
    }

    @Override
    public final void transactionException(ProxyEvent event) {
        selectListener(event).transactionException(event);
    }

    @Override
    public final void transactionBlocked(ProxyEvent event) {
        selectListener(event).transactionBlocked(event);
    }

    /**
     * Package-private route to the private constructor; the byte argument is not used.
     */
    ProxyListenerRouter(ProxyManager proxyManager, byte b) {
        this(proxyManager);
    }

}
