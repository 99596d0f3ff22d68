/*
 * Immutable-in-use pair of protocol and cipher-suite arrays that describes one SSL socket
 * configuration. A null array means the socket's defaults are kept for that part. Equality and
 * hashing follow the array contents, so the key can be matched against failures that were recorded
 * earlier.
 */
package com.xk72.proxy.ssl;

import java.util.Arrays;

final class SessionKey {
	private String[] enabledProtocols;
	private String[] enabledCiphers;

	/**
	 * Initializes a new instance of this class.
	 */
	private SessionKey(String[] enabledProtocols) {
		this(enabledProtocols, null);
	}

	/**
	 * Initializes a new instance of this class.
	 */
	public SessionKey(String[] enabledProtocols, String[] enabledCiphers) {
		super();
		// The arrays are held by reference, so changing a passed array afterwards changes this
		// key's equality and hash.
		this.enabledProtocols = enabledProtocols;
		this.enabledCiphers = enabledCiphers;
	}

	/**
	 * @return the enabledProtocols
	 */
	public final String[] getEnabledProtocols() {
		return enabledProtocols;
	}

	/**
	 * @return the enabledCiphers
	 */
	public final String[] getEnabledCiphers() {
		return enabledCiphers;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		if (enabledProtocols != null) {
			builder.append("enabledProtocols = ");
			builder.append(Arrays.toString(enabledProtocols));
		}
		if (enabledCiphers != null) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append("enabledCiphers = ");
			builder.append(Arrays.toString(enabledCiphers));
		}
		return builder.toString();
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(enabledProtocols);
		result = prime * result + Arrays.hashCode(enabledCiphers);
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SessionKey other = (SessionKey) obj;
		// Order matters: {"TLSv1.2", "TLSv1.1"} does not equal {"TLSv1.1", "TLSv1.2"}, and two
		// null arrays count as equal.
		if (!Arrays.equals(enabledProtocols, other.enabledProtocols)) {
			return false;
		}
		if (!Arrays.equals(enabledCiphers, other.enabledCiphers)) {
			return false;
		}
		return true;
	}

}
