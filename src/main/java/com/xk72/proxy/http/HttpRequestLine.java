/*
 * Splits a request line on whitespace into method, URI and version. It accepts a two-token line by
 * treating the second token as the version with an empty URI.
 */
package com.xk72.proxy.http;

import com.app.proxy.ProxyException;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parses an HTTP request line into method, uri and version strings
 */
public final class HttpRequestLine {
	private String method;
	private String uri;
	private String version;

	public HttpRequestLine(final String s) throws ProxyException {
		if (s == null)
			throw new ProxyException("Invalid first line in request");

		// Runs of spaces or tabs count as one separator. With a single token, nextToken throws,
		// and that becomes a ProxyException.
		final StringTokenizer st = new StringTokenizer(s);

		try {
			method = st.nextToken();
			uri = st.nextToken();
			if (st.hasMoreTokens())
				version = st.nextToken();
			else {
				// "GET HTTP/1.0" gives method "GET", URI "" and version "HTTP/1.0".
				version = uri;
				uri = "";
			}
		} catch (final NoSuchElementException nsee) {
			throw new ProxyException("Invalid first line in request: " + s);
		}
	}

	public final String getMethod() {
		return method;
	}

	public final String getUri() {
		return uri;
	}

	public final String getVersion() {
		return version;
	}

	@Override
	public final String toString() {
		// With an empty URI the separating space is left out, so "GET HTTP/1.0" comes back
		// unchanged.
		return method + " " + uri + (uri.length() > 0 ? " " : "") + version;
	}
}
