package com.app.proxy;

import com.xk72.proxy.http2.ProxyEventListener;

/**
 * Makes the per-connection handler that tags the events of one client connection. A connection
 * keeps one handler per factory (ProxyConnection.openChannel).
 */
public interface ConnectionTaggerFactory {
    /**
     * Called with the client connection; the returned handler gets that connection's events.
     */
    ProxyEventListener matchRemote(ProxyConnection connection);
}
