/*
 * Builds a certificate path upward from a given certificate through a CA list and stops at a
 * self-signed member of that list. At each step it takes as issuer the first CA whose subject name
 * equals the current issuer name and whose public key verifies the current certificate.
 */
package com.tcs.jie.utils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

public class CertChainBuilder {

	/**
	 * The chain [cert, its issuer, ...] taken from the CA certificates and
	 * ending at a self-signed one of them; null when there is none.
	 */
	public static X509Certificate[] buildChain(X509Certificate cert,
			ArrayList caCertificates) {
		if (cert == null || caCertificates == null)
			return null;
		ArrayList chain = new ArrayList();
		X509Certificate current = cert;
		chain.add(current);
		// Ends only on a certificate that is both listed and self-issued; for a signer issued by a
		// listed root this gives [signer, root].
		while (!(caCertificates.contains(current) && issuedBy(current, current))) {
			X509Certificate issuer = null;
			for (Iterator it = caCertificates.iterator(); it.hasNext()
					&& issuer == null;) {
				X509Certificate ca = (X509Certificate) it.next();
				// Skipping certificates already in the chain keeps two certificates that issued
				// each other from looping forever.
				if (!chain.contains(ca) && issuedBy(current, ca))
					issuer = ca;
			}
			if (issuer == null)
				return null;
			chain.add(issuer);
			current = issuer;
		}
		return (X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]);
	}

	private static boolean issuedBy(X509Certificate cert, X509Certificate issuer) {
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
			return false;
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
