/*
 * Listens for an SSL handshake to finish and copies its duration, cipher suite and protocol onto
 * the proxy event and settings. It also stores the peer certificates on the owning SslConnection,
 * then wakes any thread blocked in awaitCompletion. The start time is taken in the constructor, so
 * the tracker must be created just before the handshake starts or the recorded duration will be
 * inflated.
 */
package com.xk72.proxy.ssl;

import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.ProxySettings;

import java.util.logging.Level;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

final class HandshakeTracker implements HandshakeCompletedListener {
	private final long startTime;
	private final ProxyEvent event;
	private final ProxySettings connection;
	private boolean completed;
	private SslConnection remote;

	public HandshakeTracker(SslConnection remote, ProxyEvent event, ProxySettings connection) {
		this.remote = remote;
		this.event = event;
		this.connection = connection;
		this.startTime = System.currentTimeMillis();
	}

	@Override
	public final void handshakeCompleted(final HandshakeCompletedEvent event) {
		this.event.setSslDuration(System.currentTimeMillis() - startTime);
		this.event.setCipherSuite(event.getCipherSuite());
		this.event.setSslProtocol(event.getSession().getProtocol());

		connection.setHost(event.getCipherSuite());
		connection.setRealm(event.getSession().getProtocol());

		// If the peer was not verified, the failure is only logged and the certificates stay as
		// they were, so waiters are still released below.
		try {
			remote.peerCertificates = event.getPeerCertificates();
		} catch (SSLPeerUnverifiedException e1) {
			SslConnection.LOG.log(Level.WARNING, "Error getting peer certificates: " + e1, e1);
		}

		// The flag is set under the same monitor that awaitCompletion waits on, so a waiter cannot
		// miss the notification.
		synchronized (this) {
			completed = true;
			this.notifyAll();
		}
	}

	/**
	 * Blocks until handshakeCompleted has run and returns true, or returns false at once if the
	 * waiting thread is interrupted.
	 */
	public final boolean awaitCompletion() {
		synchronized (this) {
			while (!completed) {
				try {
					this.wait();
				}
				catch (InterruptedException e) {
					// Restores the interrupt flag so callers further up can still see the
					// interruption.
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		return true;
	}
}
