/*
 * Finds which local process opened a proxied connection and tags the connection with its name.
 * matchRemote formats the client's end as host:port and passes it to ClientProcessTool, alone or
 * together with the proxy's own end. It then wraps whatever name comes back in a
 * ClientProcessTagger.
 */
package com.xk72.charles.tools;

import com.app.proxy.ConnectionTaggerFactory;
import com.app.proxy.ProxyConnection;
import com.xk72.proxy.http2.ProxyEventListener;

final class ClientProcessLookup implements ConnectionTaggerFactory {

	/**
	 * Fixed at construction; when true, a process is matched on both ends of the connection, not
	 * on the client end alone.
	 */
	private final boolean matchRemotePort;

	public ClientProcessLookup(boolean matchRemotePort) {
		super();
		this.matchRemotePort = matchRemotePort;
	}

	@Override
	public final ProxyEventListener matchRemote(ProxyConnection pc) {
		String localAddress = pc.getRemoteAddress().getHostAddress() + ":" + pc.getRemotePort();
		String clientProcess;
		if (matchRemotePort) {
			// Matching both ends uses netstat; otherwise lsof is asked only about the client's
			// endpoint, formatted as "host:port".
			clientProcess = ClientProcessTool.findProcessByConnection(localAddress,
			    pc.getLocalAddress().getHostAddress() + ":" + pc.getLocalPort());
		} else {
			clientProcess = ClientProcessTool.findProcessByAddress(localAddress);
		}
		// clientProcess is null when the lookup found nothing or failed, and it is wrapped in a
		// tagger either way.
		return new ClientProcessTagger(clientProcess);
	}

}
