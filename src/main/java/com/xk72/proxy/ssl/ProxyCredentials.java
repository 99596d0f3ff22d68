/*
 * Maps an SSL/TLS major/minor version pair to a display name. The four known pairs return shared
 * instances, and any other pair gets a fresh instance named from its numbers, for example of(3, 4)
 * yields "SSL v3.4".
 */
package com.xk72.proxy.ssl;

public final class ProxyCredentials {
	
	private static final ProxyCredentials[] VERSIONS = {
		new ProxyCredentials(3, 0, "SSLv3"),
		new ProxyCredentials(3, 1, "TLSv1"),
		new ProxyCredentials(3, 2, "TLSv1.1"),
		new ProxyCredentials(3, 3, "TLSv1.2")};

	private final int major;
	private final int minor;
	private final String name;
	
	public static ProxyCredentials of(int major, int minor) {
		for (int i = 0; i < VERSIONS.length; i++) {
			final ProxyCredentials ver = VERSIONS[i];
			if (ver.major == major && ver.minor == minor) {
				return ver;
			}
		}
		return new ProxyCredentials(major, minor, "SSL v" + major + "." + minor);
	}
	
	private ProxyCredentials(int major, int minor, final String name) {
		this.major = major;
		this.minor = minor;
		this.name = name;
	}

	public final String getName() {
		return name;
	}
	
}
