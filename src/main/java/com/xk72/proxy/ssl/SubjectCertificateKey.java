package com.xk72.proxy.ssl;

import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

/**
 * Cache key for a generated key store: the subject it was issued to, and the server certificate it
 * was copied from (null when it was made from a host name alone).
 */
final class SubjectCertificateKey {

	private final X500Principal subject;
	private final X509Certificate certificate;

	SubjectCertificateKey(final X500Principal subject, final X509Certificate certificate) {
		this.subject = subject;
		this.certificate = certificate;
	}

	@Override
	public final int hashCode() {
		// Objects.hash and Objects.equals accept a null certificate. A host-only key therefore
		// equals another host-only key with the same subject, but never a certificate-based one.
		return Objects.hash(subject, certificate);
	}

	@Override
	public final boolean equals(final Object obj) {
		if (!(obj instanceof SubjectCertificateKey)) {
			return false;
		}
		final SubjectCertificateKey other = (SubjectCertificateKey) obj;
		return Objects.equals(subject, other.subject) && Objects.equals(certificate, other.certificate);
	}
}
