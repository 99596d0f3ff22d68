/*
 * Immutable pairing of an NTLM protocol message with the host it was exchanged with.
 */
package com.xk72.proxy.http;

import jcifs.ntlmssp.NtlmMessage;

public final class NtlmHandshake {
	private final NtlmMessage message;
	private final String host;

	public NtlmHandshake(final NtlmMessage message, final String host) {
		this.message = message;
		this.host = host;
	}

	public final NtlmMessage getMessage() {
		return message;
	}

	public final String getHost() {
		return host;
	}
}
