/*
 * Holds a list of certificate entries, each pairing a location and a certificate configuration
 * with an enabled flag that starts true. init restores an empty list when the field is null.
 * setCertificates swaps the whole list and reports the old and new list. The entries themselves
 * are plain beans whose setters report nothing.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The client certificates to present, each for the locations it matches.
 */
@XStreamAlias("clientSSLCertificatesConfiguration")
public class ClientSSLCertificatesConfiguration extends AbstractConfiguration {
    private List<ClientSSLCertificate> certificates = new ArrayList<ClientSSLCertificate>();

    @Override
    public void init() {
        super.init();
        // Replacing a null list lets later code iterate over certificates without a null check.
        if (certificates == null) {
            certificates = new ArrayList<ClientSSLCertificate>();
        }
    }

    public List<ClientSSLCertificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<ClientSSLCertificate> certificates) {
        List<ClientSSLCertificate> old = this.certificates;
        this.certificates = certificates;
        firePropertyChange("certificates", old, certificates);
    }

    /**
     * One certificate and the location it is used for.
     */
    @XStreamAlias("clientSSLCertificate")
    public static class ClientSSLCertificate implements ProxyHost, Cloneable {
        private Location location;
        private CertificateConfiguration certificate;
        private boolean enabled = true;

        public Location getLocation() {
            return location;
        }

        /**
         * These setters only assign. Changing an entry that is already in the list tells no
         * listener of the section.
         */
        public void setLocation(Location location) {
            this.location = location;
        }

        public CertificateConfiguration getCertificate() {
            return certificate;
        }

        public void setCertificate(CertificateConfiguration certificate) {
            this.certificate = certificate;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * super.clone copies field by field, so the copy shares the same Location and
         * CertificateConfiguration objects with the original. Because the class implements
         * Cloneable, the catch exists only to satisfy the checked exception.
         */
        @Override
        public ClientSSLCertificate clone() {
            try {
                return (ClientSSLCertificate) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
