/*
 * Decides for each proxied connection whether its SSL traffic is decoded, and keeps every decision
 * while the connection lives so it can be checked again later. intercept records each event with
 * its choice. setInterceptEnabled and setHosts change the rules, then mark closing any pending
 * connection whose recorded choice no longer fits. remove forgets an event. All public methods
 * synchronize on the instance, and that lock guards the shared pending list.
 */
package com.xk72.proxy.ssl.intercept;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.ProxyHost;
import com.app.proxy.ConnectionState;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectionGuard;
import com.xk72.proxy.relay.ClientConnection;
import com.xk72.proxy.ssl.SslHttpProxyHandler;
import com.xk72.proxy.ssl.SslLocationChecker;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SslInterceptor extends ClientConnection implements SslLocationChecker {

	/**
	 * Gets one entry per call to intercept, whether or not it matched, and keeps it until remove
	 * drops it.
	 */
	private final List<PendingEvent> pending = new LinkedList<PendingEvent>();
	private boolean interceptEnabled;
	private Collection<? extends ProxyHost> hosts;

	@Override
	protected ConnectionState createHandler() {
		return new SslHttpProxyHandler(this);
	}

	public final synchronized void setInterceptEnabled(boolean interceptEnabled) {
		this.interceptEnabled = interceptEnabled;
		flushPending();
	}

	/**
	 * Updates the list of hosts which will be SSL decoded
	 */
	public final synchronized void setHosts(Collection<? extends ProxyHost> hosts) {
		this.hosts = hosts;
		flushPending();
	}

	/**
	 * Closes every pending connection whose location matches one of the given hosts, whether or
	 * not it was intercepted.
	 */
	public final synchronized void notifyMatchingHosts(Collection<? extends ProxyHost> hosts) {
		for (PendingEvent pe : pending) {
			if (LocationMatcher.matches(pe.event.toLocation(), hosts, true, true)) {
				pe.handler.markClosing();
			}
		}
	}

	private void flushPending() {
		if (interceptEnabled) {
			for (PendingEvent pe : pending) {
				// Example: an event recorded as not intercepted whose host has just been added to
				// hosts now matches, so the two values differ and its connection is marked
				// closing.
				if (pe.intercepted != matchesSslHost(pe.event)) {
					pe.handler.markClosing();
				}
			}
		} else {
			// With interception off no connection may stay decoded, so only entries recorded as
			// intercepted are closed.
			for (PendingEvent pe : pending) {
				if (pe.intercepted) {
					pe.handler.markClosing();
				}
			}
		}
	}

	@Override
	public final synchronized boolean intercept(ProxyEvent event, ConnectionGuard handler) {
		if (interceptEnabled && matchesSslHost(event)) {
			pending.add(new PendingEvent(event, handler, true));
			return true;
		} else {
			pending.add(new PendingEvent(event, handler, false));
			return false;
		}
	}

	private boolean matchesSslHost(ProxyEvent event) {
		return matchesHost(event.getHost(), event.getPortOrDefault());
	}

	private boolean matchesHost(String host, int port) {
		// The location always uses the https scheme, so host patterns are matched against the SSL
		// endpoint of the event.
		Location location = new Location("https", host, port);
		return LocationMatcher.matches(location, hosts);
	}

	@Override
	public final synchronized void remove(ProxyEvent event) {
		for (Iterator<PendingEvent> i = pending.iterator(); i.hasNext(); ) {
			PendingEvent pe = i.next();
			// The comparison is by identity, so an equal but distinct event object is not removed,
			// while every entry holding this same object is.
			if (pe.event == event) {
				i.remove();
			}
		}
	}

}
