package com.xk72.proxy.ssl;

/**
 * The outcome of a handshake with the client: the protocol ALPN chose (empty when none) and how long
 * the handshake took (negative until it has finished). Guarded by its own monitor.
 */
final class HandshakeTiming {
	String label;
	/**
	 * -1 marks unfinished; performHandshake waits until this is zero or more.
	 */
	long durationMillis = -1;
}
