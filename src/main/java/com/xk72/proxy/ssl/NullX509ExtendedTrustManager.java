/*
 * All six check methods return without looking at their arguments, so no chain, auth type, socket
 * or engine raises an exception. Because it extends X509ExtendedTrustManager, JSSE calls these
 * overloads directly instead of wrapping the manager with its own extra checks.
 */
package com.xk72.proxy.ssl;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trusts every certificate, with no host name or algorithm checks, so that the proxy can reach any
 * server.
 */
public final class NullX509ExtendedTrustManager extends X509ExtendedTrustManager {
	@Override
	public final void checkClientTrusted(final X509Certificate[] xcs, final String string, final Socket socket) {
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] xcs, final String string, final Socket socket) {
	}

	@Override
	public final void checkClientTrusted(final X509Certificate[] xcs, final String string, final SSLEngine engine) {
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] xcs, final String string, final SSLEngine engine) {
	}

	@Override
	public final void checkClientTrusted(final X509Certificate[] xcs, final String string) {
		
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] xcs, final String string) {
		
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// A new empty array on each call, never null.
		return new X509Certificate[0];
	}
}
