package com.xk72.proxy.ssl;

import com.app.proxy.ProxyEvent;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.eclipse.jetty.alpn.ALPN;

// ///// CLASS ///// //

/**
 * Handles the client side ALPN callback.
 * 
 */
final class AlpnClientCallback implements ALPN.ClientProvider {

    // ///// FIELDS ///// //

    private SslConnection owner;

    /**
     * The list of protocols that the client supports.
     */
    private List protocolList;

    /**
     * The socket, required by Jetty to manage the callback.
     */
    private SSLSocket socket;

    /**
     * The event to be updated with the selected protocol.
     */
    private ProxyEvent event;

    // ///// CTORS ///// //

    /**
     * Creates a new ALPN client callback.
     * 
     * @param owner
     *            The connection that receives the selected protocol.
     * @param list
     *            The protocols to offer.
     * @param socket
     *            The socket requiring ALPN negotiation.
     * @param proxyEvent
     *            The event to be updated with the protocol.
     */
    AlpnClientCallback(
            final SslConnection owner,
            final List list,
            final SSLSocket socket,
            final ProxyEvent proxyEvent) {
    	
    	this.owner = owner;
        this.protocolList = list;
        this.socket = socket;
        this.event = proxyEvent;
    }

    // ///// METHODS ///// //

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<String> protocols() {
        // Returns the list given to the constructor as it is, so later changes to that list show
        // through here.
        return protocolList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void unsupported() {
        // Only the socket entry is dropped; neither the connection nor the event learns of a
        // protocol.
        ALPN.remove(socket);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void selected(final String protocol) {
        // The socket entry is removed first so the provider is dropped whether or not the later
        // updates succeed.
        ALPN.remove(socket);

        // Record the selected protocol on the connection and the event.
        owner.identityHash().setProtocol(protocol);

        event.setAlpnProtocol(protocol);
    }
}
