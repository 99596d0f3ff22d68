/*
 * Runs a proxy that handles each client with TransparentRequestHandler, and remembers the outgoing
 * sockets it opens. A new client whose remote address and port equal the local end of one of those
 * sockets is the proxy connecting back to itself, and is refused with a 403. The sockets list is
 * guarded by synchronizing on the list itself, and closed sockets are pruned both on accept and on
 * each new outgoing connection.
 */
package com.xk72.proxy.transparent;

import com.app.proxy.AddressConnector;
import com.app.proxy.ConnectionState;
import com.app.proxy.ErrorResponder;
import com.xk72.proxy.relay.ClientConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransparentProxyServer extends ClientConnection {

	private final List<Socket> sockets = new ArrayList<Socket>();

	static class ReentrantSocketException extends Exception {
	}

	/**
	 * Exactly one argument, the listening port, is required; anything else prints usage and exits
	 * with status 1.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Usage: java TransparentProxyServer <port>");
			System.exit(1);
		}
		int port = Integer.parseInt(args[0]);
		TransparentProxyServer server = new TransparentProxyServer();
		server.start(port);
		System.out.println("Started transparent proxy on " + port);
	}

	public TransparentProxyServer() {
		setCloseOnFinish(true);
	}

	@Override
	protected final ConnectionState createHandler() {
		return new TransparentRequestHandler(this);
	}

	@Override
	protected final boolean acceptClient(Socket socket) {
		// Pruning first means that a closed outgoing socket whose local port has been reused
		// cannot cause a false refusal.
		synchronized (sockets) {
			removeClosedSockets();
			for (Socket s : sockets) {
				// refuse connections that come back from one of our own outgoing sockets
				if (socket.getPort() == s.getLocalPort() && socket.getInetAddress().equals(s.getLocalAddress())) {
					try {
						// The 403 reply is best effort: if writing it fails, the client is still
						// refused.
						ErrorResponder.sendError(HttpURLConnection.HTTP_FORBIDDEN, null, new ReentrantSocketException(), socket.getOutputStream());
					} catch (IOException ignored) {
						// ignored
					}
					return false;
				}
			}
		}
		return super.acceptClient(socket); // call Super (ClientConnection) accept
	}

	@Override
	protected final AddressConnector createConnection(String forwardingType, InetAddress inetAddress, String hostName, int port) {
		// The connector is stored in sockets so that later accepts can recognise loop-back clients
		// by its local address and port.
		final AddressConnector AddressConnector = super.createConnection(forwardingType, inetAddress, hostName, port);
		synchronized (sockets) {
			removeClosedSockets();
			sockets.add(AddressConnector);
		}
		return AddressConnector;
	}

	/**
	 * Callers must hold the sockets lock, because this iterates and removes from the shared list.
	 */
	private void removeClosedSockets() {
		for (Iterator<Socket> it = sockets.iterator(); it.hasNext();) {
			if (it.next().isClosed()) {
				it.remove();
			}
		}
	}

}
