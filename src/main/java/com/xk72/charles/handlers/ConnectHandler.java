package com.xk72.charles.handlers;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.xk72.charles.ProxyManager;

/**
 * Applies the recording settings to CONNECT requests. Their transaction may be created from the
 * request address alone, before any URL arrives, so they are checked as soon as the address is
 * known.
 */
public class ConnectHandler extends ProxyAdapter {

    @Override
    public void receivedRequestAddress(ProxyEvent event) {
        // Other methods are left to RequestHandler, which checks every request once its URL
        // arrives. Both use the same isRecorded rule.
        if ("CONNECT".equals(event.getMethod()) && !RequestHandler.isRecorded(event.toLocation())) {
            event.setAttribute(ProxyManager.DONT_RECORD, Boolean.TRUE);
        }
    }
}
