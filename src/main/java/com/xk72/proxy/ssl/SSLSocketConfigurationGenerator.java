/*
 * Produces, one at a time, the SSL/TLS protocol and cipher-suite combinations a connection should
 * try against a host. Its state machine moves from the client's own offer, to a configuration
 * remembered for that host, to generated permutations of protocol groups and cipher choices, and
 * finally to COMPLETE. The caller calls recordFailure after each failed handshake and then asks
 * nextConfiguration again, or calls rememberConfiguration after a success. Failures and remembered
 * cursors are kept per host in a static map shared by all generators, so what one connection
 * learns shapes the attempts of later ones.
 */
package com.xk72.proxy.ssl;

import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.ProxySettings;
import com.renleto.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

public class SSLSocketConfigurationGenerator {

	private static final String SSLV2_HELLO_PROTOCOL = "SSLv2Hello";

	private final static Logger LOG = Logger.getLogger("com.xk72.proxy.ssl.SSLSocketConfigurationGenerator");

	enum State {
		CLIENT, // try the client config
		REMEMBERED, // try a remembered config
		GENERATED, // try each permutation of available protocols
		COMPLETE
	}

	/**
	 * A cursor's step indexes this array, so each generated configuration offers exactly one of
	 * these groups, optionally with SSLv2Hello prepended.
	 */
	static String[][] PROTOCOL_GROUPS = {{"TLSv1.2", "TLSv1.1"}, {"TLSv1"}, {"SSLv3"}};

	private static final String[] SUPPORTED_CIPHERS;
	static {
		// Runs once at class load; any failure is rethrown unchecked, which makes the class itself
		// fail to initialise.
		try {
			final SSLContext context = SSLContextFactory.createTrustingContext();
			final String[] ciphers = context.getSupportedSSLParameters().getCipherSuites();

			final List<String> filteredCiphers = new ArrayList<>();
			
			for (String s : ciphers) {
				if (isCipherAllowed(s)) {
					filteredCiphers.add(s);
				}
			}
			SUPPORTED_CIPHERS = filteredCiphers.toArray(new String[filteredCiphers.size()]);
			
			supportsSslV2Hello = ObjectUtils.containsEqual(context.getSupportedSSLParameters().getProtocols(), SSLV2_HELLO_PROTOCOL);
			
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Initialised possible SSL/TLS ciphers: " + Arrays.toString(SUPPORTED_CIPHERS));
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Rejects suites with null encryption, anonymous Diffie-Hellman, 40-bit export ciphers, or
	 * single DES; every other name the context reports is kept.
	 */
	private static boolean isCipherAllowed(String cipherSuite) {
		if (cipherSuite.contains("_WITH_NULL_")) {
			return false;
		}
		if (cipherSuite.contains("_DH_anon_") || cipherSuite.contains("_ECDH_anon_")) {
			return false;
		}
		if (cipherSuite.contains("_RC4_40_") || cipherSuite.contains("_DES40_CBC_") || cipherSuite.contains("_DES_CBC_40_")) {
			return false;
		}
		if (cipherSuite.contains("_DES_CBC_") || cipherSuite.contains("_DES_CBC_")) {
			return false;
		}
		return true;
	}
	
	@SuppressWarnings("unused")
	private static String[] filterCiphers(String[] ciphers) {
		final List<String> filteredCiphers = new ArrayList<>();

		for (String s : ciphers) {

			boolean allowed = true;

			if (s.contains("_WITH_NULL_")) {
				allowed = false;
			}
			else if (s.contains("_DH_anon_") || s.contains("_ECDH_anon_")) {
				allowed = false;
			}
			else if (s.contains("_RC4_40_") || s.contains("_DES40_CBC_") || s.contains("_DES_CBC_40_")) {
				allowed = false;
			}
			else if (s.contains("_DES_CBC_") || s.contains("_DES_CBC_")) {
				allowed = false;
			}

			if (allowed) {
				filteredCiphers.add(s);
			}
		}

		return filteredCiphers.toArray(new String[filteredCiphers.size()]);
	}

	static final boolean supportsSslV2Hello;

	private final ProxySettings connection;

	/**
	 * Filled in only in the CLIENT state; it stays null when the client offered no usable suites,
	 * and the CLIENT cipher round is then skipped.
	 */
	private String[] clientCiphers = null;

	private State state = State.CLIENT;

	private ConfigurationCursor cursor = new ConfigurationCursor(0, 0, false);
	/**
	 * Copy of the cursor position that produced the last generated configuration, because the main
	 * cursor has already advanced past it by the time a success is reported.
	 */
	private ConfigurationCursor savedCursor;

	/**
	 * Copy-on-write map: readers use it without a lock, and writers replace the whole map under
	 * the class lock in hostEntry.
	 */
	private static volatile Map<String, SessionTracker> hostConfigs = Collections.emptyMap();

	public SSLSocketConfigurationGenerator(ProxySettings connection) {
		this.connection = connection;
	}

	/**
	 * Returns the next configuration to try, or null once every option is exhausted. Each state
	 * either returns a candidate or falls through to the next state within the same call.
	 */
	final SessionKey nextConfiguration(ProxyEvent event) {
		if (state == State.COMPLETE) {
			return null;
		}
		
		// May be null when nothing has been recorded for this host yet; every use below checks for
		// that.
		SessionTracker tracker = hostConfigs.get(event.getHost());

		if (state == State.CLIENT) {
			
			// try for client's config, if provided
			if (connection.getCredentials() != null && connection.getCertificates() != null) {
				String clientProtocol = this.connection.getCredentials().getName();

				final List<String> clientCipher = clientCipherSuites(connection);
				if (clientCipher.isEmpty()) {
					LOG.warning("We cannot support any of the cipher suites listed by the client.");
				}
				else {
					clientCiphers = clientCipher.toArray(new String[clientCipher.size()]);
					
					// Offers only the client's single protocol, together with the client's suites
					// that this side also supports.
					final SessionKey clientConfig = new SessionKey(new String[] {clientProtocol}, clientCiphers);

					// see if it's failed before
					if (tracker != null && tracker.isKnown(clientConfig)) {
						if (LOG.isLoggable(Level.FINE)) {
							LOG.fine("Skipping client configuration that previously failed to connect to host " + event.getHost());
						}
					}
					else {
						if (LOG.isLoggable(Level.FINE)) {
							LOG.fine("Using client configuration to connect to host " + event.getHost());
						}
						return clientConfig;
					}
				}
			}
		
			// Reached when the client offer is absent, unusable or known to fail, so this call
			// carries on to the remembered configuration.
			state = State.REMEMBERED;
		}
		
		if (state == State.REMEMBERED) {
			if (tracker != null) {
				final ConfigurationCursor remembered = tracker.getCurrent();
				// recordFailure clears the current cursor after a remembered configuration fails,
				// so a null here means there is nothing left to reuse.
				if (remembered != null) {
					final SessionKey rememberedConfig = buildConfiguration(remembered);
					if (rememberedConfig != null) {
						if (LOG.isLoggable(Level.FINE)) {
							LOG.fine("Using remembered configuration for host " + event.getHost() + ": " + remembered);
						}
						return rememberedConfig;
					}
				}
			}
			state = State.GENERATED;
		}

		if (state == State.GENERATED) {
			if (savedCursor == null) {
				savedCursor = new ConfigurationCursor(0, 0, false);
			}
			
			// Loops because buildConfiguration returns null for the CLIENT cipher round when the
			// client offered no usable suites, and those positions are passed over rather than
			// returned.
			while (state != State.COMPLETE) {
				final SessionKey sslConfig = buildConfiguration(this.cursor);
				
				// save the current position in the cursors
				savedCursor.round = this.cursor.round;
				savedCursor.step = this.cursor.step;
				savedCursor.reversed = this.cursor.reversed;
				
				this.cursor.advance();
				
				// The round indexes CipherChoice, so reaching its length means every round has
				// been tried. The state is set to COMPLETE, but the last configuration built is
				// still returned below.
				if (this.cursor.round == CipherChoice.values().length) {
					state = State.COMPLETE;
				}
				
				if (sslConfig != null) {
					return sslConfig;
				}
			}
		}
		
		return null;
	}
	
	public final boolean isComplete() {
		if (state == State.COMPLETE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds one configuration from a cursor: step picks the protocol group, reversed prepends
	 * SSLv2Hello, and round picks the cipher choice. For example, step 1 with reversed true gives
	 * protocols {"SSLv2Hello", "TLSv1"}.
	 */
	private SessionKey buildConfiguration(ConfigurationCursor cursor) {
		// select the protocols for this go-round
		String[] protocols = PROTOCOL_GROUPS[cursor.step];
		if (cursor.reversed) {
			String prepend = SSLV2_HELLO_PROTOCOL;
			String[] protocols2 = new String[protocols.length+1];
			protocols2[0] = prepend;
			System.arraycopy(protocols, 0, protocols2, 1, protocols.length);
			protocols = protocols2;
		}
		
		// select the cipher suites
		final CipherChoice cipherSuiteSet = CipherChoice.values()[cursor.round];
		String[] chosenCipherSuites = null;
		switch (cipherSuiteSet) {
			case CLIENT:
				if (clientCiphers == null) {
					return null;
				}
				chosenCipherSuites = clientCiphers;
				break;
			// Leaving the suites null makes connectWith keep the socket's default enabled suites.
			case DEFAULT:
				// use the defaults
				break;
			case ALL:
				chosenCipherSuites = SUPPORTED_CIPHERS;
				break;
			default:
				throw new IllegalStateException("Unsupported cipher choice " + cipherSuiteSet);
		}
		return new SessionKey(protocols, chosenCipherSuites);
	}

	/**
	 * Keeps, in the client's order, each client-listed suite name that also appears in
	 * SUPPORTED_CIPHERS; duplicates in the client list are kept.
	 */
	private static List<String> clientCipherSuites(ProxySettings connection) {
		final List<String> clientCipherSuites = new ArrayList<String>();
		for (CipherSuite cs : connection.getCertificates()) {
			if (ObjectUtils.containsEqual(SUPPORTED_CIPHERS, cs.getName())) {
				clientCipherSuites.add(cs.getName());
			}
			else {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine("Client specified a cipher suite we cannot support: " + cs);
				}
			}
		}
		
		if (LOG.isLoggable(Level.FINE)) {
			// For example, 10 suites listed with 7 kept logs "3/10".
			int totalUnsupported = connection.getCertificates().length - clientCipherSuites.size();
			if (totalUnsupported > 0)
				LOG.fine("The client specified " + totalUnsupported + "/" + connection.getCertificates().length + " cipher suites we cannot support.");
		}
		
		return clientCipherSuites;
	}

	/**
	 * Updates the {@link SessionTracker} with knowledge of which SSL configurations will
	 * fail for a given host.
	 */
	public final void recordFailure(ProxyEvent event, SessionKey config) {
		// Registering the configuration lets nextConfiguration recognise and skip it for this host
		// later.
		final SessionTracker tracker = hostEntry(event.getHost());
		tracker.register(config);
		
		// A failed client offer moves on to the remembered configuration. A failed remembered one
		// also clears the host's cursor, so it is not offered again. In GENERATED the cursor has
		// already advanced, so the state is left unchanged.
		if (state == State.CLIENT) {
			state = State.REMEMBERED;
		}
		else if (state == State.REMEMBERED) {
			state = State.GENERATED;
			tracker.setCurrent(null);
		}
	}
	
	public final void rememberConfiguration(ProxyEvent event) {
		// Only generated configurations are stored, so a success with the client's own offer or
		// with the remembered one leaves the host entry unchanged.
		if (state == State.GENERATED || state == State.COMPLETE) {
			// A new cursor is stored because savedCursor is overwritten by the next generated
			// attempt.
			hostEntry(event.getHost()).setCurrent(new ConfigurationCursor(savedCursor.round, savedCursor.step, savedCursor.reversed));
		}
	}
	
	/**
	 * Returns the tracker for a host, creating it if absent. The containsKey check is repeated
	 * under the lock because another thread may have added the host in between. The map is then
	 * copied, extended and swapped, so readers never see it while it is being changed.
	 */
	private static SessionTracker hostEntry(String hostname) {
		SessionTracker hostEntry = hostConfigs.get(hostname);

		if (hostEntry == null) {
			synchronized (SSLSocketConfigurationGenerator.class) {
				if (!hostConfigs.containsKey(hostname)) {
					Map<String, SessionTracker> newHostConfigs = new HashMap<String, SessionTracker>(hostConfigs);
					newHostConfigs.put(hostname, new SessionTracker());
					hostConfigs = newHostConfigs;
				}
				hostEntry = hostConfigs.get(hostname);
			}
		}
		return hostEntry;
	}
}
