/*
 * Immutable holder whose two values are fixed at construction and exposed only through getters.
 */
package com.xk72.proxy.http;

/**
 * Pairs an HttpFields object with a persistence flag.
 */
public final class HeaderPair {
	private final HttpFields headers;
	private final boolean persistent;

	public HeaderPair(final HttpFields headers, final boolean persistent) {
		this.headers = headers;
		this.persistent = persistent;
	}

	public final HttpFields getHeaders() {
		return headers;
	}

	public final boolean isPersistent() {
		return persistent;
	}
}
