/*
 * Serves as TransparentProxyServer's request handler: it reuses the SSL-aware handler and changes
 * only how the request target is read.
 */
package com.xk72.proxy.transparent;

import com.app.proxy.Fields;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.ssl.SslHttpProxyHandler;

/**
 * Turns transparent request paths into absolute http URLs using the request's Host header.
 */
public final class TransparentRequestHandler extends SslHttpProxyHandler {

	private TransparentProxyServer server;

	public TransparentRequestHandler(TransparentProxyServer server) {
		super(server);
	}

	@Override
	protected final void parseRequestUrl(ProxyEvent event, String path) throws ProxyException {
		Fields header = event.getRequestHeader();
		String host = header.getHost();
		super.parseRequestUrl(event, "http://" + host + path);
	}

}
