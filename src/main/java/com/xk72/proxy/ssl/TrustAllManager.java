package com.xk72.proxy.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {
	@Override
	public final void checkClientTrusted(final X509Certificate[] xcs, final String string) {
		
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] xcs, final String string) {
		
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
