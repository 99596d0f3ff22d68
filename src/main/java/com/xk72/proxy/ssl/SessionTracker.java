package com.xk72.proxy.ssl;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the keys that have been seen and the current cursor position.
 * 
 */
final class SessionTracker {

	/**
	 * The set of keys that have been seen.
	 */
	private final Set<SessionKey> seen = new HashSet<SessionKey>();

	/**
	 * The current location of the cursor.
	 */
	private volatile ConfigurationCursor current = null;

	SessionTracker() {
		super();
	}

	/**
	 * Returns whether or not the key has been seen.
	 * 
	 * @param key
	 *            The cipher combination.
	 * 
	 * @return <code>true</code> iff <code>key</code> has been seen before.
	 */
	public final synchronized boolean isKnown(final SessionKey key) {
		// Guarded by the same lock as register, so checks and additions on the HashSet do not
		// interleave.
		return this.seen.contains(key);
	}

	/**
	 * Marks the key as seen.
	 * 
	 * @param key
	 *            The cipher combination.
	 */
	public final synchronized void register(final SessionKey key) {
		this.seen.add(key);
	}

	/**
	 * Sets the current cursor location.
	 * 
	 * @param c
	 *            The new current location.
	 */
	public final void setCurrent(final ConfigurationCursor c) {
		// current is volatile and set outside the lock, so readers see the latest cursor but it is
		// not updated together with the seen set.
		this.current = c;
	}

	/**
	 * Returns the current cursor location.
	 * 
	 * @return The current location of the cursor.
	 */
	public final ConfigurationCursor getCurrent() {
		return this.current;
	}
}
