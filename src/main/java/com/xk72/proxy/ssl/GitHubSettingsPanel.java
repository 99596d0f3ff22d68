/*
 * Matches configured client SSL certificates against an https location built from the given host
 * and port, so a client certificate can be offered to that server. hasCertificate only checks
 * whether any match carries a certificate, while loadCertificates loads each such certificate
 * through the SSL manager's loader and adds its entries to a key store the caller supplies. Both
 * read the configuration from the shared context again on every call.
 */
package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration.ClientSSLCertificate;
import com.xk72.crypto.CertificateEntry;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collection;
import java.util.Iterator;

public class GitHubSettingsPanel {

    /**
     * Returns true at the first match whose certificate is set and skips matches without one, so
     * no matches at all gives false.
     */
    public boolean hasCertificate(final String str, final int port) {
        ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();
        Iterator<?> proxyHosts = LocationMatcher.findAllMatches(new Location("https", str, port), clientSSLCertificatesConfiguration.getCertificates()).iterator();
        while (proxyHosts.hasNext()) {
            ClientSSLCertificate clientSSLCertificateConfiguration = (ClientSSLCertificate) proxyHosts.next();
            if (clientSSLCertificateConfiguration.getCertificate() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key store must already be initialised, or its alias checks throw KeyStoreException. Each
     * key added is protected with cArr.
     */
    public void loadCertificates(final String str, final int port, final KeyStore keyStore, final char [] cArr) throws KeyStoreException {
        ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();
        Iterator<?> it2 = LocationMatcher.findAllMatches(new Location("https", str, port), clientSSLCertificatesConfiguration.getCertificates()).iterator();
        while (it2.hasNext()) {
            ClientSSLCertificate clientSSLCertificateConfiguration = (ClientSSLCertificate) it2.next();
            if (clientSSLCertificateConfiguration.getCertificate() != null) {
                // The boolean result of loadCertificate is ignored, so a null result from the
                // loader simply adds nothing.
                loadCertificate(clientSSLCertificateConfiguration, str, port, keyStore, cArr);
            }
        }
    }

    private static boolean loadCertificate(final ClientSSLCertificate certificate, final String str, final int port, final KeyStore keyStore, final char [] cArr) throws KeyStoreException {
        Collection<CertificateEntry> loadCertificates = CharlesContext.getInstance().getSSLManager().getClientCertificateLoader().loadCertificates(certificate.getCertificate(), "Attempting secure connection to " + str + ":" + port);
        if (loadCertificates != null) {
            for (CertificateEntry certificateBundle : loadCertificates) {
                // Find the first free numeric alias.
                int i = 1;
                // The scan restarts at 1 for each entry. If aliases "1" and "2" are taken, the
                // entry goes under "3" and the next one under "4".
                while (keyStore.containsAlias(i + "")) {
                    i++;
                }
                keyStore.setCertificateEntry(i + "", certificateBundle.getCertificate());
                // The private key and its chain go under the same alias as the certificate set
                // just before.
                keyStore.setKeyEntry(i + "", certificateBundle.getPrivateKey(), cArr, certificateBundle.getCertificateChain());
            }
            // True even when the loader returned an empty collection and nothing was added.
            return true;
        }
        return false;
    }
}
