package com.app.proxy;

/**
 * A ProxyListener with a position: lower orders are called first.
 */
public interface OrderedProxyListener extends ProxyListener {
    /**
     * Any int; a lower value runs before a higher one.
     */
    int getOrder();
}
