package com.app.proxy;

import java.io.IOException;

/**
 * Serves one accepted client connection.
 */
public interface ConnectionState {
    /**
     * Called once per accepted client connection; failures surface as exceptions.
     */
    void handle(ProxyConnection connection) throws ProxyException, IOException;
}
