package com.app.proxy;

import java.net.InetAddress;

/**
 * Decides which client addresses may use a proxy server.
 */
public interface AccessFilter {
    /**
     * Called with the connecting client's address; false refuses that client.
     */
    boolean isAllowed(InetAddress address);
}
