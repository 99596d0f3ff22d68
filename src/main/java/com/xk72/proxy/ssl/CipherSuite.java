/*
 * A registry keyed by the 16-bit code, high shifted left 8 bits and ORed with low. It is filled
 * once during class initialisation and only read afterwards. lookup returns the shared instance
 * for a known code but a new one on each call for an unknown code. Since no equals is defined, two
 * unknown lookups of the same code give unequal objects.
 */
package com.xk72.proxy.ssl;

import java.util.HashMap;
import java.util.Map;

/**
 * A TLS cipher suite as named in a ClientHello: its two-byte code and its JSSE name. Suites this
 * table does not know get a name made of their code, which no SSL socket will accept.
 */
public final class CipherSuite {

	/**
	 * Declared before ALWAYS_ENABLED because static initialisers run in source order: define needs
	 * this map to exist already.
	 */
	private static final Map<Integer, CipherSuite> SUITES = new HashMap<>();

	/**
	 * The signalling suite that is kept enabled next to the chosen suite whenever the client lists it.
	 */
	public static final CipherSuite ALWAYS_ENABLED = define(0x00, 0xFF, "TLS_EMPTY_RENEGOTIATION_INFO_SCSV");

	static {
		// The order of registration is not kept, since the map is a HashMap; the table only maps
		// codes to names. For example, 0x13, 0x01 is stored under 0x1301 (4865).
		define(0x13, 0x01, "TLS_AES_128_GCM_SHA256");
		define(0x13, 0x02, "TLS_AES_256_GCM_SHA384");
		define(0x13, 0x03, "TLS_CHACHA20_POLY1305_SHA256");
		define(0xC0, 0x2B, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
		define(0xC0, 0x2C, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
		define(0xC0, 0x2F, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
		define(0xC0, 0x30, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
		define(0xCC, 0xA8, "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
		define(0xCC, 0xA9, "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256");
		define(0xCC, 0xAA, "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
		define(0x00, 0x9E, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
		define(0x00, 0x9F, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
		define(0x00, 0xA2, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");
		define(0x00, 0xA3, "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384");
		define(0xC0, 0x23, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
		define(0xC0, 0x24, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
		define(0xC0, 0x27, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
		define(0xC0, 0x28, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
		define(0x00, 0x67, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
		define(0x00, 0x6B, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
		define(0x00, 0x40, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
		define(0x00, 0x6A, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
		define(0xC0, 0x09, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
		define(0xC0, 0x0A, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
		define(0xC0, 0x13, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
		define(0xC0, 0x14, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
		define(0x00, 0x33, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
		define(0x00, 0x39, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
		define(0x00, 0x32, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
		define(0x00, 0x38, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
		define(0x00, 0x9C, "TLS_RSA_WITH_AES_128_GCM_SHA256");
		define(0x00, 0x9D, "TLS_RSA_WITH_AES_256_GCM_SHA384");
		define(0x00, 0x3C, "TLS_RSA_WITH_AES_128_CBC_SHA256");
		define(0x00, 0x3D, "TLS_RSA_WITH_AES_256_CBC_SHA256");
		define(0x00, 0x2F, "TLS_RSA_WITH_AES_128_CBC_SHA");
		define(0x00, 0x35, "TLS_RSA_WITH_AES_256_CBC_SHA");
		define(0xC0, 0x12, "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
		define(0x00, 0x0A, "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
		define(0x00, 0x05, "SSL_RSA_WITH_RC4_128_SHA");
		define(0x00, 0x04, "SSL_RSA_WITH_RC4_128_MD5");
		define(0x56, 0x00, "TLS_FALLBACK_SCSV");
	}

	/**
	 * The combined two-byte code; for example, 0xC0, 0x2F gives 0xC02F (49199).
	 */
	private final int code;
	private final String name;

	private CipherSuite(final int code, final String name) {
		this.code = code;
		this.name = name;
	}

	private static CipherSuite define(final int high, final int low, final String name) {
		// A later define with the same code would replace the earlier entry in the map.
		final CipherSuite suite = new CipherSuite((high << 8) | low, name);
		SUITES.put(suite.code, suite);
		return suite;
	}

	/**
	 * Returns the suite with the given code bytes, as they stand in a ClientHello.
	 */
	public static CipherSuite lookup(final int high, final int low) {
		// Expects each argument in 0-255, as read unsigned from the message; a larger low value
		// would overlap the high byte.
		final int code = (high << 8) | low;
		final CipherSuite suite = SUITES.get(code);
		if (suite != null) {
			return suite;
		}
		// Not added to SUITES. For example, 0x0A, 0x0A gives the name UNKNOWN_0x0A0A.
		return new CipherSuite(code, String.format("UNKNOWN_0x%04X", code));
	}

	public final String getName() {
		return name;
	}

	@Override
	public final String toString() {
		return name;
	}
}
