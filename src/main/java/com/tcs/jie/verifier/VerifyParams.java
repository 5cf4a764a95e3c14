/*
 * Holds the inputs for one verification and receives its result and a status code that the
 * verifier sets. The signed data and any detached content are given either as bytes or as file
 * paths. The CA certificates are one static list set through the class rather than per instance,
 * so changing them affects every verification in the process.
 */
package com.tcs.jie.verifier;

import java.util.ArrayList;

import com.tcs.jie.utils.ResultCode;

import unnamed.ByteData;

public class VerifyParams {

	private static ArrayList caCertificates;
	private ByteData signedData;
	private String signedFilePath;
	private ByteData contentData;
	private String contentFilePath;
	/**
	 * In the tests, content "hello world" with suffix "ref" verifies a signature made over "hello
	 * world__ref".
	 */
	private String contentSuffix;
	private ArrayList extraCertificates;
	private String sourceName;
	private VerificationResult result;
	/**
	 * Created per instance with code 0. There is no setter, so the verifier updates this same
	 * object and callers read it after verify, for example 1041 when detached content is missing.
	 */
	private ResultCode status = new ResultCode();

	public static ArrayList getCaCertificates() {
		return caCertificates;
	}

	public static void setCaCertificates(ArrayList certificates) {
		caCertificates = certificates;
	}

	public ByteData getSignedData() {
		return signedData;
	}

	public void setSignedData(ByteData signedData) {
		this.signedData = signedData;
	}

	public String getSignedFilePath() {
		return signedFilePath;
	}

	public void setSignedFilePath(String signedFilePath) {
		this.signedFilePath = signedFilePath;
	}

	public ByteData getContentData() {
		return contentData;
	}

	public void setContentData(ByteData contentData) {
		this.contentData = contentData;
	}

	public String getContentFilePath() {
		return contentFilePath;
	}

	public void setContentFilePath(String contentFilePath) {
		this.contentFilePath = contentFilePath;
	}

	public String getContentSuffix() {
		return contentSuffix;
	}

	public void setContentSuffix(String contentSuffix) {
		this.contentSuffix = contentSuffix;
	}

	public ArrayList getExtraCertificates() {
		return extraCertificates;
	}

	public void setExtraCertificates(ArrayList extraCertificates) {
		this.extraCertificates = extraCertificates;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public VerificationResult getResult() {
		return result;
	}

	public void setResult(VerificationResult result) {
		this.result = result;
	}

	public ResultCode getStatus() {
		return status;
	}
}
