/*
 * Serves the mapped file the same way as its parent, but over TLS. Before handing off to the
 * parent, it wraps the accepted socket in a server-mode SSL socket built from a context made for
 * the name localhost, and no client certificate is required.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class SslMapLocalServerSocket extends MapLocalServer {

    public SslMapLocalServerSocket(final File file) throws IOException {
        super(file);
    }

    @Override
    protected void handleSocket(Socket socket) throws IOException {
        final SSLContext sslContext = SSLContextFactory.createSslContext("localhost");
        final SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        // Passing true makes closing the SSL socket also close the plain socket underneath.
        final SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, "localhost", socket.getLocalPort(), true);
        sslSocket.setNeedClientAuth(false);
        // Server mode is set before the parent reads from the socket, so the handshake runs as the
        // server side.
        sslSocket.setUseClientMode(false);

        super.handleSocket(sslSocket);
    }

}
