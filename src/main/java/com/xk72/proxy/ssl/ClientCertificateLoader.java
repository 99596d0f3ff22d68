package com.xk72.proxy.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Supplies client certificates for the TLS connections the proxy makes to servers.
 */
public interface ClientCertificateLoader {

	/**
	 * Whether there is a client certificate to offer to the given host and port.
	 */
	boolean hasCertificate(String host, int port);

	/**
	 * Adds the client certificates for the given host and port, with their keys, to the key store,
	 * protecting each key with the given password.
	 */
	void loadCertificates(String host, int port, KeyStore keyStore, char[] password) throws KeyStoreException;
}
