package com.xk72.charles.handlers;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;

/**
 * Applies the recording size limit to tunnels. A tunnel records the raw bytes it relays in each
 * direction as its request and response bodies, each kept only up to the limit, so a direction
 * that went over it is noted once the tunnel has closed, before the recorder's last sync of the
 * response.
 */
public class TunnelHandler extends ProxyAdapter {

    @Override
    public void receivedResponse(ProxyEvent event) {
        // Non-tunnel responses are noted by ResponseHandler, so each transaction is checked by
        // only one of the two handlers.
        if (event.isTunnel()) {
            // Each direction is checked against the limit on its own, so a tunnel can get up to
            // two notes.
            ResponseHandler.noteIfTruncated(event, "Request", event.getRequestSize());
            ResponseHandler.noteIfTruncated(event, "Response", event.getResponseSize());
        }
    }
}
