/*
 * Mutable settings bag of host names, protocol, certificates, host, credentials and realm, read
 * and written through plain getters and setters. Setters store the caller's list and array
 * references directly. copyFrom deals only with the host-name list.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ssl.CipherSuite;
import com.xk72.proxy.ssl.ProxyCredentials;

import java.util.ArrayList;
import java.util.List;

public final class ProxySettings {
	private List<String> hostNames;
	private String protocol;
	private CipherSuite[] certificates;
	private String host;
	private ProxyCredentials credentials;
	private String realm;

	/**
	 * The other object's host names go into a new ArrayList, so later changes to either list leave
	 * the other unaffected. A null list stays null.
	 */
	public final void copyFrom(final ProxySettings other) {
		this.hostNames = other.hostNames == null ? null : new ArrayList<>(other.hostNames);
	}

	public final List<String> getHostNames() {
		return hostNames;
	}

	public final void setHostNames(final List<String> hostNames) {
		this.hostNames = hostNames;
	}

	public final void setProtocol(final String proto) {
		this.protocol = proto;
	}

	public final String getProtocol() {
		return protocol;
	}

	public final CipherSuite[] getCertificates() {
		return certificates;
	}

	public final void setCertificates(final CipherSuite[] certificates) {
		this.certificates = certificates;
	}

	public final void setHost(final String host) {
		this.host = host;
	}

	public final String getHost() {
		return host;
	}

	public final ProxyCredentials getCredentials() {
		return credentials;
	}

	public final void setCredentials(final ProxyCredentials credentials) {
		this.credentials = credentials;
	}

	public final String getRealm() {
		return realm;
	}

	public final void setRealm(final String realm) {
		this.realm = realm;
	}
}
