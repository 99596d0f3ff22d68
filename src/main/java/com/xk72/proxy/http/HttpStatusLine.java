/*
 * Splits a response's first line into version, numeric status code and optional reason phrase,
 * rejecting the line with a ProxyException if it is malformed. Parsing happens once in the
 * constructor, and the private setters keep the parsed values read-only from outside.
 */
package com.xk72.proxy.http;

import com.app.proxy.ProxyException;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parses an HTTP response status line into protocol version, status code and reason phrase
 */
public final class HttpStatusLine {
	private int statusCode;
	private String protocolVersion;
	private String reasonPhrase;

	public HttpStatusLine(final String s) throws ProxyException {
		if (s == null)
			throw new ProxyException("Invalid first line in response");

		final StringTokenizer st = new StringTokenizer(s);

		try {
			setProtocolVersion(st.nextToken());
			// The version token must begin with "HTTP/", so a line starting with, for example,
			// "ICY" is rejected.
			if (!getProtocolVersion().startsWith("HTTP/"))
				throw new ProxyException("Invalid first line in response: " + s);
			
			final String code = st.nextToken();
			// A non-numeric code such as "HTTP/1.1 OK" raises NumberFormatException, which is
			// turned into a ProxyException.
			try {
				setStatusCode(Integer.parseInt(code));
			} catch (final NumberFormatException ex) {
				throw new ProxyException("Invalid first line in response: " + s);
			}
			// nextToken("") switches to no delimiters, so the whole rest of the line is returned,
			// spaces included, and then trimmed. "HTTP/1.1 404 Not Found" gives "Not Found". With
			// no reason phrase the field stays null.
			if (st.hasMoreTokens())
				setReasonPhrase(st.nextToken("").trim());
		} catch (final NoSuchElementException nsee) {
			// A line with only a version and no code ends up here.
			throw new ProxyException("Invalid first line in response: " + s);
		}
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final String getProtocolVersion() {
		return protocolVersion;
	}

	public final String getReasonPhrase() {
		return reasonPhrase;
	}

	private void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	private void setProtocolVersion(final String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	private void setReasonPhrase(final String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

	@Override
	public final String toString() {
		return getProtocolVersion() + " " + getStatusCode() + " " + getReasonPhrase();
	}	
}
