/*
 * Each check first tries isIssuedByAccepted. It walks the chain from index 0, each certificate
 * issued by the next, checking validity dates, the issuer-subject link, CA basic constraints and
 * the signature. It then accepts when the last certificate is an added issuer or verifies under
 * one. Only when that fails is the delegate consulted, and its exception reaches the caller.
 */
package com.xk72.proxy.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts what the given one trusts, and also chains issued by any issuer added
 * with {@link #addAcceptedIssuer(X509Certificate)}.
 */
final class AcceptedIssuerTrustManager implements X509TrustManager {

	private final X509TrustManager delegate;
	private final List<X509Certificate> acceptedIssuers = new ArrayList<>();

	AcceptedIssuerTrustManager(final X509TrustManager delegate) {
		this.delegate = delegate;
	}

	/**
	 * Null issuers are ignored; duplicates are kept.
	 */
	final void addAcceptedIssuer(final X509Certificate issuer) {
		if (issuer != null) {
			acceptedIssuers.add(issuer);
		}
	}

	@Override
	public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		if (!isIssuedByAccepted(chain)) {
			delegate.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		if (!isIssuedByAccepted(chain)) {
			delegate.checkServerTrusted(chain, authType);
		}
	}

	private boolean isIssuedByAccepted(final X509Certificate[] chain) {
		if (chain == null || chain.length == 0) {
			return false;
		}
		for (int i = 0; i < chain.length; i++) {
			try {
				chain[i].checkValidity();
				if (i + 1 < chain.length) {
					// getBasicConstraints below 0 means the next certificate is not a CA, so it
					// cannot sign the one before it.
					if (!chain[i].getIssuerX500Principal().equals(chain[i + 1].getSubjectX500Principal())
							|| chain[i + 1].getBasicConstraints() < 0) {
						return false;
					}
					chain[i].verify(chain[i + 1].getPublicKey());
				}
			} catch (GeneralSecurityException e) {
				// A date, link or signature failure rejects only this path; the delegate still
				// decides.
				return false;
			}
		}
		final X509Certificate last = chain[chain.length - 1];
		for (final X509Certificate issuer : acceptedIssuers) {
			// The last certificate being an added issuer itself is enough.
			if (last.equals(issuer)) {
				return true;
			}
			if (last.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
				try {
					last.verify(issuer.getPublicKey());
					return true;
				} catch (GeneralSecurityException e) {
					// not signed by this issuer
				}
			}
		}
		return false;
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// The delegate's issuers come first, then the added ones.
		final List<X509Certificate> issuers = new ArrayList<>(Arrays.asList(delegate.getAcceptedIssuers()));
		issuers.addAll(acceptedIssuers);
		return issuers.toArray(new X509Certificate[0]);
	}
}
