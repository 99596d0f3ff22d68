/*
 * Supplies client SSL certificates for outgoing HTTPS connections from the configured client
 * certificate list. Both public methods match an https location built from host and port against
 * the configured entries and skip entries that have no certificate. hasCertificate reports whether
 * any entry is left, and loadCertificates decodes each one through the SSL manager's PKCS12 loader
 * and adds its entries to the given key store.
 */
package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration.ClientSSLCertificate;
import com.xk72.crypto.CertificateEntry;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ssl.ClientCertificateLoader;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collection;

public final class ClientCertificateProvider implements ClientCertificateLoader {

    @Override
    public final boolean hasCertificate(final String host, final int port) {
        ClientSSLCertificatesConfiguration clientCerts = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();
        // One matching entry with a certificate is enough; with no configured entries this returns
        // false.
        for (Object phost : LocationMatcher.findAllMatches(new Location("https", host, port), clientCerts.getCertificates()))
            if (((ClientSSLCertificate) phost).getCertificate() != null) return true;
        return false;
    }

    @Override
    public final void loadCertificates(final String host, final int port, final KeyStore ks, final char[] password) throws KeyStoreException {
        ClientSSLCertificatesConfiguration clientCerts = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();
        for (Object phost : LocationMatcher.findAllMatches(new Location("https", host, port), clientCerts.getCertificates())) {
            ClientSSLCertificate clientCert = (ClientSSLCertificate) phost;
            if (clientCert.getCertificate() != null)
                loadCertificate(clientCert, host, port, ks, password);
        }
    }

    /**
     * Returns false and adds nothing when the loader returns null; host and port appear only in
     * the message passed to the loader.
     */
    private static boolean loadCertificate(final ClientSSLCertificate clientCert, final String host, final int port, final KeyStore ks, final char[] password) throws KeyStoreException {
        PKCS12CertificateLoader loader = CharlesContext.getInstance().getSSLManager().getCertificateLoader();
        final Collection<CertificateEntry> entries = (Collection<CertificateEntry>) loader.load(clientCert.getCertificate(), "Attempting secure connection to " + host + ":" + port);
        if (entries != null) {
            for (CertificateEntry entry : entries) {
                // first free numeric alias
                int x = 1;
                // Picks the lowest unused numeric alias for each entry: with aliases 1 and 2
                // taken, the next entry goes to 3. The search restarts at 1 for every entry, so
                // entries from several matches fill free aliases without overwriting earlier ones.
                while (ks.containsAlias(String.valueOf(x))) {
                    x++;
                }
                String alias = String.valueOf(x);
                ks.setCertificateEntry(alias, entry.getCertificate());
                // setKeyEntry overrides the certificate entry just stored under the same alias
                // with the private key, its chain and the given password.
                ks.setKeyEntry(alias, entry.getPrivateKey(), password, entry.getCertificateChain());
            }
            return true;
        }
        return false;
    }

}
