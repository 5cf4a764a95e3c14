/*
 * Every call returns a new BCVerify as the SignatureVerifier implementation.
 */
package com.tcs.jie.verifier;

import unnamed.SignatureVerifier;

public class VerifierFactory {

	public static SignatureVerifier getVerifier() {
		return new BCVerify();
	}
}
