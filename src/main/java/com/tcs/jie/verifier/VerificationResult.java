/*
 * Carries the outcome of one verify call: whether the data was signed, whether content was
 * embedded, that content if so, and the per-signer records. signerCount is stored separately and
 * is not derived from the signers array here.
 */
package com.tcs.jie.verifier;

import unnamed.ByteData;

public class VerificationResult {

	private boolean signed;
	private boolean contentAttached;
	private ByteData content;
	private int signerCount;
	private SignerInfo signers[];

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isContentAttached() {
		return contentAttached;
	}

	public void setContentAttached(boolean contentAttached) {
		this.contentAttached = contentAttached;
	}

	public ByteData getContent() {
		return content;
	}

	public void setContent(ByteData content) {
		this.content = content;
	}

	public int getSignerCount() {
		return signerCount;
	}

	public void setSignerCount(int signerCount) {
		this.signerCount = signerCount;
	}

	public SignerInfo[] getSigners() {
		return signers;
	}

	public void setSigners(SignerInfo signers[]) {
		this.signers = signers;
	}
}
