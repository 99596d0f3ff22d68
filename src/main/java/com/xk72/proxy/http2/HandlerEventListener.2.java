/*
 * Forwards each proxy event to the handler's markPushPromiseDisabled; that call is all this
 * listener does.
 */
package com.xk72.proxy.http2;

import com.app.proxy.ProxyEvent;

/**
 * Passes proxy events on to an {@link Http2ProxyHandler}.
 */
final class HandlerEventListener implements ProxyEventListener {

    private Http2ProxyHandler handler;

    HandlerEventListener(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void handle(ProxyEvent event) {
        handler.markPushPromiseDisabled(event);
    }
}
