package com.xk72.proxy.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Records on a {@link HandshakeTiming} how long the client handshake of a connection took, and
 * wakes whoever waits on it.
 */
final class HandshakeTimingListener implements HandshakeCompletedListener {

	private final SslClientConnection owner;
	private final HandshakeTiming timing;
	private final long started;

	HandshakeTimingListener(final SslClientConnection owner, final HandshakeTiming timing, final long started) {
		this.owner = owner;
		this.timing = timing;
		// This is a System.currentTimeMillis() value, so the duration is wall-clock time.
		this.started = started;
	}

	@Override
	public final void handshakeCompleted(final HandshakeCompletedEvent event) {
		// Writes and notifies under the timing monitor, so the thread waiting in performHandshake
		// wakes and sees the duration.
		synchronized (timing) {
			timing.durationMillis = System.currentTimeMillis() - started;
			timing.notifyAll();
		}
	}
}
