/*
 * Detects a Basic proxy-authentication challenge in response headers and adds a Basic
 * Proxy-Authorization header to a request when the external proxy for a host needs credentials.
 * Both methods are static and keep no state.
 */
package com.xk72.proxy.http;

import com.evtavia.amf.AuthScheme;
import com.app.proxy.AuthInfoProvider;
import com.app.proxy.Fields;
import com.app.proxy.ProxyAuthInfo;

import java.util.Base64;

public final class BasicAuthHandler implements AuthScheme {
	private static String basicScheme = "Basic";

	public BasicAuthHandler() {}

	/**
	 * Returns false when there is no Proxy-Authenticate header. Otherwise it returns true as soon
	 * as any value starts with "Basic", ignoring case, so "basic realm=x" matches.
	 */
	public static boolean hasBasicChallenge(final Fields fields) {
		final String[] headers = fields.getFieldValues("Proxy-Authenticate");
		if (headers == null)
			return false;

		for (final String s : headers)
			if (s.toUpperCase().startsWith(basicScheme.toUpperCase()))
				return true;

		return false;
	}

	public static void addBasicAuthorization(final AuthInfoProvider infoProvider, final String host, final Fields fields) {
		final ProxyAuthInfo authInfo = infoProvider.getExternalProxy(host);
		if (authInfo.isRequiresAuthentication()) {
			// The credentials "a" and "b" become "a:b", which Base64-encodes to "YTpi". getBytes()
			// with no argument uses the platform default charset.
			final String request = authInfo.getUsername() + ":" + authInfo.getPassword();
			final String encoded = Base64.getEncoder().encodeToString(request.getBytes());
			fields.addField(HttpConstants.PROXY_AUTHORIZATION, "Basic " + encoded);
		}
	}
}
