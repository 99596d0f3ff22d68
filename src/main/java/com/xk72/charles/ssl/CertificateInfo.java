/*
 * Formats an X.509 certificate for display as its SHA-1 fingerprint, its encoded subject name and
 * its full encoding, all in upper-case hex, bundled into a SimpleFormatter. The certificate must
 * be set first, through withCertificate or the generated setter, before getCertificateInfo reads
 * it.
 */
package com.xk72.charles.ssl;

import com.xk72.util.css.SimpleFormatter;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Lombok;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import org.bouncycastle.util.encoders.Hex;

@Accessors(makeFinal = true)
public final class CertificateInfo {
    /**
     * Lombok generates a public final setter and a private getter.
     */
    @Getter(AccessLevel.PRIVATE) @Setter
    private java.security.cert.Certificate certificate;

    public final CertificateInfo withCertificate(final Certificate certificate) {
        this.certificate = certificate;
        return this;
    }

    public final SimpleFormatter getCertificateInfo() {
        // Throws ClassCastException if the certificate is not X.509, and fails if no certificate
        // was set.
        X509Certificate certXSD = (X509Certificate) certificate;
        String sha1Fingerprint = sha1Fingerprint(certificate).toUpperCase();
        String distinguishedName = distinguishedName(certXSD);
        String certificateBytes = certificateBytes(certXSD);
        return new SimpleFormatter(sha1Fingerprint, distinguishedName, certificateBytes);
    }

    /**
     * SneakyThrows lets an encoding exception escape unchecked.
     */
    @SneakyThrows
    private static String certificateBytes(final X509Certificate certXSD) {
        byte[] rawBytes = certXSD.getEncoded();
        return Hex.toHexString(rawBytes).toUpperCase();
    }

    private static String distinguishedName(final X509Certificate certXSD) {
        byte[] rawBytes = certXSD.getSubjectX500Principal().getEncoded();
        return Hex.toHexString(rawBytes, 3, rawBytes.length-3).toUpperCase();
    }

    /**
     * Digests the DER encoding and returns lower-case hex, which the caller upper-cases; any
     * failure, including a missing algorithm, is rethrown unchecked.
     */
    private static final String sha1Fingerprint(final java.security.cert.Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(cert.getEncoded());
            return Hex.toHexString(md.digest());
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

}
