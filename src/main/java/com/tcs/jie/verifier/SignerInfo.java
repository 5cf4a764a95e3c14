/*
 * Holds what a verifier reports about one signer: the signer's names, serial number and validity
 * dates as strings, and its certificate. It also keeps the issuer certificate and chain found for
 * it, the verification outcome and its signed attributes. Setters store the given references as
 * they are, so arrays and lists are shared with the caller. Nothing here keeps attributeCount in
 * step with the attributes array.
 */
package com.tcs.jie.verifier;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

import unnamed.AttributeInfo;

public class SignerInfo {

	private X500Principal subject;
	private X500Principal issuer;
	private String serialNumber;
	private String notBefore;
	private String notAfter;
	private X509Certificate certificate;
	private X509Certificate issuerCertificate;
	/**
	 * In the tests, a signer issued directly by the CA gets a chain of size 2; callers such as the
	 * example treat null as length 0.
	 */
	private ArrayList certificateChain;
	/**
	 * Defaults to false, so a signer stays unverified unless the verifier sets it, as when the
	 * content was altered.
	 */
	private boolean verified;
	private AttributeInfo attributes[];
	private int attributeCount;

	public X500Principal getSubject() {
		return subject;
	}

	public void setSubject(X500Principal subject) {
		this.subject = subject;
	}

	public X500Principal getIssuer() {
		return issuer;
	}

	public void setIssuer(X500Principal issuer) {
		this.issuer = issuer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(String notBefore) {
		this.notBefore = notBefore;
	}

	public String getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(String notAfter) {
		this.notAfter = notAfter;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getIssuerCertificate() {
		return issuerCertificate;
	}

	public void setIssuerCertificate(X509Certificate issuerCertificate) {
		this.issuerCertificate = issuerCertificate;
	}

	public ArrayList getCertificateChain() {
		return certificateChain;
	}

	public void setCertificateChain(ArrayList certificateChain) {
		this.certificateChain = certificateChain;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public AttributeInfo[] getAttributes() {
		return attributes;
	}

	public void setAttributes(AttributeInfo attributes[]) {
		this.attributes = attributes;
	}

	public int getAttributeCount() {
		return attributeCount;
	}

	public void setAttributeCount(int attributeCount) {
		this.attributeCount = attributeCount;
	}
}
