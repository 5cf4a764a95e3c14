/*
 * Verifies CMS (PKCS#7) signed data with Bouncy Castle and reports the result for each signer. The
 * signature can come from in-memory bytes or be streamed from a file. initialize copies the inputs
 * and the status object from VerifyParams. verify then parses the signature, handles attached or
 * detached content, gathers certificates and calls buildSigner once per signer. buildSigner
 * matches the signer to a certificate, checks the signature, reads signed attributes, builds a
 * chain and applies the trust policy. Failures mostly set a numeric code on the status object and
 * return null or false; extractContent relies on the attached flag that a prior verify stored in
 * the result.
 */
package com.tcs.jie.verifier;

import com.tcs.jie.utils.CertChainBuilder;
import com.tcs.jie.utils.ResultCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import unnamed.AttributeInfo;
import unnamed.ByteData;
import unnamed.LogHelper;
import unnamed.SignatureVerifier;
import unnamed.TrustPolicy;
import unnamed.VerifyException;

class BCVerify implements SignatureVerifier {

	private static Logger logger;
	/**
	 * Fallback certificates from VerifyParams, used when the signature carries no certificates or
	 * none that match the signer id.
	 */
	private ArrayList extraCertificates;
	private ByteData contentData;
	private String contentFilePath;
	private String contentSuffix;
	/**
	 * Taken from params when supplied, otherwise created fresh; verify fills it and extractContent
	 * reads its attached-content flag, so verify must run first.
	 */
	private VerificationResult result;
	private ByteData signedData;
	private String signedFilePath;
	/**
	 * Taken from params in initialize; the failure paths of every method write their code here,
	 * and getStatus returns it.
	 */
	private ResultCode status;
	private String sourceName;

	static {
		logger = Logger.getLogger(BCVerify.class);
	}

	/**
	 * Builds a SignerInfo for one signer. Returns null on a missing id, issuer or serial, or when
	 * no certificates are available at all. Throws VerifyException only when no trust policy code
	 * is configured; in verify and verifyFile that exception reaches the generic catch, which sets
	 * 1038.
	 */
	private SignerInfo buildSigner(SignerInformation signer, CertStore certs)
			throws VerifyException {
		java.security.cert.X509Certificate chain[] = null;
		Collection certificates = null;
		java.security.cert.X509Certificate cert = null;
		X500Principal issuer = null;
		java.math.BigInteger serialNumber = null;
		String serial = null;
		Iterator certIterator = null;
		SignerId signerId = null;
		// A null signer or signer id only logs 1011; the status code is left as it was.
		if (signer == null) {
			LogHelper.log(logger, ResultCode.messageFor(1011L),
					Level.ERROR);
			return null;
		}
		SignerInfo info = new SignerInfo();
		signerId = signer.getSID();
		if (signerId == null) {
			LogHelper.log(logger, ResultCode.messageFor(1011L),
					Level.ERROR);
			return null;
		}
		issuer = signerId.getIssuer();
		if (issuer == null) {
			status.setCode(1034L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			return null;
		}
		info.setIssuer(issuer);
		serialNumber = signerId.getSerialNumber();
		if (serialNumber == null) {
			status.setCode(1035L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			return null;
		}
		try {
			// The serial becomes lowercase hex without leading zeros, e.g. 255 gives "ff"; the
			// match at the certificate loop also uses toString(16), so both sides must keep the
			// same radix.
			serial = serialNumber.toString(16);
		} catch (NumberFormatException nfEx) {
			status.setCode(1035L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			LogHelper.log(logger, nfEx.toString(), Level.ERROR);
			return null;
		}
		if (serial == null || serial.length() <= 0) {
			status.setCode(1035L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			return null;
		}
		info.setSerialNumber(serial);
		// This query with an empty selector only checks whether the embedded store holds any
		// certificate at all; a store error counts as empty.
		try {
			certificates = certs.getCertificates(new X509CertSelector());
		} catch (CertStoreException certStoreEx) {
			certificates = null;
		}
		// Prefer the certificates embedded in the signature, fall back to the supplied ones
		if (certificates != null && certificates.size() > 0) {
			try {
				certificates = certs.getCertificates(signer.getSID());
			} catch (CertStoreException certStoreEx) {
				LogHelper
						.log(logger,
								(new StringBuilder())
										.append(
												"Exception while getting certificates from signatures :\n\t\t")
										.append(certStoreEx.toString())
										.toString(), Level.ERROR);
				certificates = null;
			}
			// When the signer-specific lookup finds nothing, extraCertificates is used if it is
			// non-null, even when empty; the else-if branch below also requires it to be
			// non-empty.
			if (certificates == null || certificates.size() <= 0)
				if (extraCertificates != null)
					certificates = extraCertificates;
				else {
					status.setCode(1029L);
					LogHelper.log(logger, status.getMessage(), Level.ERROR);
					return null;
				}
		} else if (extraCertificates != null && extraCertificates.size() > 0)
			certificates = extraCertificates;
		else {
			status.setCode(1029L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			return null;
		}
		// The loop does not stop at the first match, so a later certificate with the same issuer
		// and serial overwrites the fields set earlier. Elements that are not X509Certificate are
		// logged through the ClassCastException and skipped.
		certIterator = certificates.iterator();
		if (certIterator != null)
			while (certIterator.hasNext())
				try {
					cert = (java.security.cert.X509Certificate) certIterator
							.next();
					if (info.getIssuer().equals(cert.getIssuerX500Principal())
							&& info.getSerialNumber().equals(
									cert.getSerialNumber().toString(16))) {
						info.setCertificate(cert);
						info.setNotBefore(cert.getNotBefore().toString());
						info.setNotAfter(cert.getNotAfter().toString());
						info.setSubject(cert.getSubjectX500Principal());
						// The issuer is looked up among the configured CA certificates; a miss
						// leaves the issuer certificate unset and sets status 1009.
						java.security.cert.X509Certificate issuerCert = findIssuerCertificate(cert);
						if (issuerCert != null)
							info.setIssuerCertificate(issuerCert);
						try {
							// On any of the caught exceptions setVerified is not called, so the
							// flag keeps whatever default SignerInfo has, and status becomes 1036.
							if (signer.verify(cert.getPublicKey(), (String) null))
								info.setVerified(true);
							else
								info.setVerified(false);
						} catch (CMSException cmsEx) {
							status.setCode(1036L);
							LogHelper.log(logger, status.getMessage(),
									Level.ERROR);
							LogHelper.log(logger, cmsEx.toString(), Level.ERROR);
						} catch (NoSuchAlgorithmException noSuchAlgoEx) {
							status.setCode(1036L);
							LogHelper.log(logger, status.getMessage(),
									Level.ERROR);
							LogHelper.log(logger, noSuchAlgoEx.toString(), Level.ERROR);
						} catch (NoSuchProviderException noSuchProEx) {
							status.setCode(1036L);
							LogHelper.log(logger, status.getMessage(),
									Level.ERROR);
							LogHelper.log(logger, noSuchProEx.toString(), Level.ERROR);
						}
					}
				} catch (ClassCastException cast) {
					LogHelper.log(logger, cast.toString(), Level.ERROR);
				}
		// Attributes, chain and trust check run even when no certificate matched, using whatever
		// getCertificate returns.
		fillSignerAttributes(signer, info);
		// The chain array is copied into an ArrayList only when buildChain returns non-null; the
		// raw array, possibly null, is passed on to the trust check.
		chain = CertChainBuilder.buildChain(info.getCertificate(),
				VerifyParams.getCaCertificates());
		if (chain != null) {
			ArrayList certList = new ArrayList();
			for (int k = 0; k < chain.length; k++)
				certList.add(chain[k]);

			info.setCertificateChain(certList);
		}
		String trustPolicy = TrustPolicy
				.getPolicyCode();
		// Codes "T" and "D" select a chain check; any other non-empty code skips the checks
		// without error, while a null or empty code aborts with VerifyException.
		if (trustPolicy != null && trustPolicy.length() > 0) {
			if (trustPolicy.equals("T"))
				TrustPolicy.checkChainT(info.getCertificate(), chain);
			else if (trustPolicy.equals("D"))
				TrustPolicy.checkChainD(info.getCertificate(), chain);
		} else {
			String errMsg = ResultCode.messageFor(2001L);
			LogHelper.log(logger, errMsg, Level.ERROR);
			throw new VerifyException(errMsg);
		}
		return info;
	}

	/**
	 * Returns the first CA certificate whose public key verifies the given certificate's
	 * signature. Expected verification failures just move on to the next candidate; other
	 * exceptions are logged and the loop continues. An empty CA list or no match sets 1009 and
	 * returns null.
	 */
	private X509Certificate findIssuerCertificate(
			java.security.cert.X509Certificate cert) {
		ArrayList certificates = VerifyParams.getCaCertificates();
		if (certificates == null || certificates.size() <= 0) {
			status.setCode(1009L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			return null;
		}
		java.security.cert.X509Certificate vcert;
		for (Iterator certIterator = certificates.iterator(); certIterator
				.hasNext(); vcert = null) {
			vcert = (java.security.cert.X509Certificate) certIterator.next();
			try {
				cert.verify(vcert.getPublicKey());
				return vcert;
			} catch (InvalidKeyException | CertificateException | NoSuchProviderException
					| NoSuchAlgorithmException | SignatureException ex) {
				// not issued by this certificate, try the next one
			} catch (Exception ex) {
				LogHelper.log(logger, ex.toString(), Level.ERROR);
			}
		}

		status.setCode(1009L);
		LogHelper.log(logger, status.getMessage(), Level.ERROR);
		return null;
	}

	/**
	 * Copies the found signed attributes into an AttributeInfo array sized to the number found.
	 * The order is fixed: signing time, then the two 1.3.6.1.4.1.311.88.2.x values. For example,
	 * if only the time and the 2.2 value exist, the size is 2, slot 0 holds the time and slot 1
	 * holds 2.2. Index j stays in bounds because getSignedAttributes puts only these three OIDs.
	 */
	private void fillSignerAttributes(SignerInformation signerInfo,
			SignerInfo info) {
		Hashtable signerAttributes = getSignedAttributes(signerInfo);
		AttributeInfo signerAttrArray[] = null;
		String time = null;
		String sam = null;
		String disp = null;
		int signerAttrCount = 0;
		// With no attributes the array stays null and the count 0, and that is what gets stored on
		// info.
		if (signerAttributes == null || signerAttributes.size() <= 0) {
			LogHelper.log(logger, ResultCode.messageFor(716L),
					Level.INFO);
		} else {
			signerAttrCount = signerAttributes.size();
			signerAttrArray = new AttributeInfo[signerAttrCount];
			for (int i = 0; i < signerAttrCount; i++)
				signerAttrArray[i] = new AttributeInfo();

			int j = 0;
			time = (String) signerAttributes.get("1.2.840.113549.1.9.5");
			if (time != null) {
				signerAttrArray[j].setOid("1.2.840.113549.1.9.5");
				signerAttrArray[j].setPresent(true);
				// Type 3 marks the time value and type 1 the two octet-string values.
				signerAttrArray[j].setType(3L);
				signerAttrArray[j].setValue(time);
				signerAttrArray[j].setLength(time.length());
				j++;
			} else {
				LogHelper.log(logger, ResultCode.messageFor(717L),
						Level.INFO);
			}
			sam = (String) signerAttributes.get("1.3.6.1.4.1.311.88.2.1");
			if (sam != null) {
				signerAttrArray[j].setOid("1.3.6.1.4.1.311.88.2.1");
				signerAttrArray[j].setPresent(true);
				signerAttrArray[j].setType(1L);
				signerAttrArray[j].setValue(sam);
				signerAttrArray[j].setLength(sam.length());
				j++;
			} else {
				LogHelper.log(logger, ResultCode.messageFor(718L),
						Level.INFO);
			}
			disp = (String) signerAttributes.get("1.3.6.1.4.1.311.88.2.2");
			if (disp != null) {
				signerAttrArray[j].setOid("1.3.6.1.4.1.311.88.2.2");
				signerAttrArray[j].setPresent(true);
				signerAttrArray[j].setType(1L);
				signerAttrArray[j].setValue(disp);
				signerAttrArray[j].setLength(disp.length());
				j++;
			} else {
				LogHelper.log(logger, ResultCode.messageFor(719L),
						Level.INFO);
			}
		}
		// Always 0, so the stored count equals the signed attribute count.
		int unsignerAttrCount = 0;
		info.setAttributes(signerAttrArray);
		info.setAttributeCount(signerAttrCount + unsignerAttrCount);
	}

	/**
	 * Returns a map from OID to string for up to three known OIDs; only the first value of each
	 * attribute is read. The result is null for a null signer or a signer without signed
	 * attributes, and an empty map if none of the OIDs are present.
	 */
	private static Hashtable getSignedAttributes(SignerInformation signerInfo) {
		LogHelper.log(logger, "In BCVerify getSignedAttributes",
				Level.DEBUG);
		Hashtable result = new Hashtable();
		String attributeOids[] = { "1.2.840.113549.1.9.5",
				"1.3.6.1.4.1.311.88.2.1", "1.3.6.1.4.1.311.88.2.2" };
		if (signerInfo == null) {
			LogHelper.log(logger,
					"Null Signer Information : Signed Attributes not retrieved",
					Level.ERROR);
			return null;
		}
		AttributeTable signedAttrs = signerInfo.getSignedAttributes();
		if (signedAttrs == null)
			return null;
		for (int i = 0; i < attributeOids.length; i++)
			try {
				Attribute attr = signedAttrs.get(new DERObjectIdentifier(
						attributeOids[i]));
				if (attr != null) {
					// The signing-time OID is read as a UTCTime and stored as its getTime()
					// string; the others are read as octet strings decoded with the platform
					// default charset.
					DEREncodable value = attr.getAttrValues().getObjectAt(
							0);
					if (value != null)
						if (attributeOids[i].equals("1.2.840.113549.1.9.5"))
							result.put(attributeOids[i], ((DERUTCTime) value).getTime()
									.toString());
						else
							result.put(attributeOids[i],
									new String(((ASN1OctetString) value.getDERObject())
											.getOctets()));
				}
			} catch (Exception ex) {
				LogHelper.log(logger, ex.toString(), Level.ERROR);
			}

		return result;
	}

	public ResultCode getStatus() {
		return status;
	}

	/**
	 * Copies all inputs from params and always returns true; verify, extractContent and the
	 * helpers that set status depend on the fields it sets, so it must be called first.
	 */
	public boolean initialize(VerifyParams params) {
		LogHelper.log(logger,
				"In BCVerify intialize() method",
				Level.DEBUG);
		status = params.getStatus();
		contentData = params.getContentData();
		contentFilePath = params.getContentFilePath();
		extraCertificates = params.getExtraCertificates();
		sourceName = params.getSourceName();
		contentSuffix = params.getContentSuffix();
		signedData = params.getSignedData();
		signedFilePath = params.getSignedFilePath();
		if (params.getResult() == null)
			result = new VerificationResult();
		else
			result = params.getResult();
		return true;
	}

	/**
	 * Uses the in-memory path when no signed file path is set and delegates to verifyFile
	 * otherwise. A JCA provider already installed under the same name is not added twice by
	 * Security.addProvider, so repeated calls are harmless. Returns result with status 0 on
	 * success and null with a status code on any failure.
	 */
	public VerificationResult verify() {
		if (TrustPolicy.getState() != -100) {
			TrustPolicy.refresh();
			Security.addProvider(new BouncyCastleProvider());
		} else {
			Security.addProvider(new BouncyCastleProvider());
		}
		if (signedFilePath == null || signedFilePath.length() <= 0) {
			if (signedData == null || signedData.getBytes().length <= 0) {
				status.setCode(1003L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				return null;
			}
			try {
				byte contentBytes[] = null;
				CMSProcessable content = null;
				CMSSignedData cmsSignedData = null;
				CertStore certsAndcrls = null;
				Collection collCerts = null;
				try {
					// This first parse only finds out whether content is embedded; the signature
					// counts as signed once the parse succeeds.
					cmsSignedData = new CMSSignedData(signedData.getBytes());
					result.setSigned(true);
					content = cmsSignedData.getSignedContent();
				} catch (CMSException e) {
					status.setCode(1028L);
					LogHelper.log(logger, status.getMessage(), Level.ERROR);
					return null;
				}
				if (content == null) {
					// Detached signature: the signed content is supplied separately
					result.setContentAttached(false);
					byte data[] = null;
					if (contentData == null || contentData.getBytes().length <= 0) {
						status.setCode(1041L);
						LogHelper.log(logger, status.getMessage(), Level.ERROR);
						return null;
					}
					contentBytes = contentData.getBytes();
					// With a suffix, the bytes checked are the content, "__" and the suffix, e.g.
					// "abc" and suffix "x1" give "abc__x1". They pass through the platform default
					// charset. The result still stores the unsuffixed contentBytes.
					if (contentSuffix != null && contentSuffix.length() > 0) {
						String filecontent = (new StringBuilder())
								.append(new String(contentData.getBytes()))
								.append("__").append(contentSuffix).toString();
						data = filecontent.getBytes();
					} else {
						data = contentData.getBytes();
					}
					cmsSignedData = new CMSSignedData(
							new CMSProcessableByteArray(data), signedData
									.getBytes());
					LogHelper.log(logger, ResultCode.messageFor(713L),
							Level.INFO);
				} else {
					// Attached content is taken as the byte array the processable returns, and the
					// signature is parsed again from the same bytes.
					contentBytes = (byte[]) content.getContent();
					result.setContentAttached(true);
					cmsSignedData = new CMSSignedData(signedData.getBytes());
					LogHelper.log(logger, ResultCode.messageFor(715L),
							Level.INFO);
				}
				result.setContent(new ByteData(contentBytes));
				// The "Collection" store is requested from the "BC" provider, which is why the
				// provider is registered at the start of verify.
				certsAndcrls = cmsSignedData.getCertificatesAndCRLs("Collection",
						"BC");
				collCerts = certsAndcrls
						.getCertificates(new X509CertSelector());
				SignerInformationStore signers = null;
				SignerInfo signerInfo[] = null;
				// Signers are processed if either the embedded store or the extra certificates
				// hold at least one certificate.
				if ((collCerts != null && collCerts.size() > 0)
						|| (extraCertificates != null && extraCertificates.size() > 0)) {
					signers = cmsSignedData.getSignerInfos();
					if (signers == null) {
						status.setCode(1011L);
						LogHelper.log(logger, status.getMessage(), Level.ERROR);
						return null;
					}
					Collection c = signers.getSigners();
					if (c != null && c.size() > 0) {
						int numberOfSigners = c.size();
						if (numberOfSigners < 0) {
							status.setCode(1030L);
							LogHelper.log(logger, status.getMessage(), Level.ERROR);
							return null;
						}
						result.setSignerCount(numberOfSigners);
						signerInfo = new SignerInfo[numberOfSigners];
						int i = 0;
						SignerInformation signer;
						// The for-update clause runs after the body, so each signer is read first
						// and then built into the next slot. A slot is null when buildSigner
						// returns null.
						for (Iterator it = c.iterator(); it.hasNext(); signerInfo[i++] = buildSigner(
								signer, certsAndcrls))
							signer = (SignerInformation) it.next();

						result.setSigners(signerInfo);
						// Success code 0 replaces any code a signer set along the way, so callers
						// must look at each SignerInfo entry to see per-signer failures.
						status.setCode(0L);
						return result;
					} else {
						status.setCode(1011L);
						LogHelper.log(logger, status.getMessage(), Level.ERROR);
						return null;
					}
				} else {
					status.setCode(1029L);
					LogHelper.log(logger, status.getMessage(), Level.ERROR);
					return null;
				}
			} catch (CMSException ex) {
				status.setCode(1031L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				LogHelper.log(logger, ex.toString(), Level.ERROR);
				return null;
			} catch (NoSuchAlgorithmException ex) {
				status.setCode(1032L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				LogHelper.log(logger, ex.toString(), Level.ERROR);
				return null;
			} catch (NoSuchProviderException ex) {
				status.setCode(1033L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				LogHelper.log(logger, ex.toString(), Level.ERROR);
				return null;
			} catch (Exception ex) {
				status.setCode(1038L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				LogHelper.log(logger, ex.toString(), Level.ERROR);
				return null;
			}
		} else {
			return verifyFile();
		}
	}

	/**
	 * Streaming counterpart of the in-memory path. It parses the signature file with
	 * CMSSignedDataParser and, for a detached signature, reads the content from contentFilePath.
	 * Unlike the in-memory path, no content suffix is applied and the result's content is not set.
	 */
	private VerificationResult verifyFile() {
		FileInputStream signedFileStream = null;
		BufferedInputStream buffer = null;
		FileInputStream contFileStream = null;
		BufferedInputStream contBuffer = null;
		CMSSignedDataParser signedDataParser = null;
		CertStore certsAndcrls = null;
		Collection collCerts = null;
		SignerInformationStore signers = null;
		SignerInfo signerInfo[] = null;
		if (signedFilePath == null || signedFilePath.length() <= 0) {
			status.setCode(1003L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			return null;
		}
		CMSTypedStream content;
		try {
			signedFileStream = new FileInputStream(signedFilePath);
			buffer = new BufferedInputStream(signedFileStream, 4096);
			// mark the start so the signature can be parsed again for detached content
			buffer.mark(0);
			content = null;
			try {
				signedDataParser = new CMSSignedDataParser(buffer);
				result.setSigned(true);
				content = signedDataParser.getSignedContent();
			} catch (CMSException ce) {
				ce.printStackTrace();
				status.setCode(1028L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				return null;
			}
			// Detached signature: the parser is rebuilt over the content stream and the rewound
			// signature stream.
			if (content == null) {
				result.setContentAttached(false);
				if (contentFilePath == null || contentFilePath.length() <= 0) {
					status.setCode(1041L);
					LogHelper.log(logger, status.getMessage(), Level.ERROR);
					return null;
				}
				contFileStream = new FileInputStream(contentFilePath);
				contBuffer = new BufferedInputStream(contFileStream, 4096);
				buffer.reset();
				CMSTypedStream contentTypedStream = new CMSTypedStream(
						contBuffer);
				signedDataParser = new CMSSignedDataParser(contentTypedStream, buffer);
				CMSTypedStream signedContent = signedDataParser.getSignedContent();
				// The streaming parser must read the content fully before the certificates and
				// signer infos that follow it can be read, hence the drain.
				signedContent.drain();
				LogHelper.log(logger, ResultCode.messageFor(713L), Level.INFO);
			} else {
				// Attached content is drained for the same reason before certificates and signers
				// are requested.
				content.drain();
				result.setContentAttached(true);
				LogHelper.log(logger, ResultCode.messageFor(715L), Level.INFO);
			}
			certsAndcrls = signedDataParser.getCertificatesAndCRLs("Collection", "BC");
			collCerts = certsAndcrls.getCertificates(new X509CertSelector());
			int i;
			// Both sources being empty is fatal here, matching the in-memory path's check.
			if ((collCerts == null || collCerts.size() <= 0)
					&& (extraCertificates == null || extraCertificates.size() <= 0)) {
				status.setCode(1029L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				return null;
			}
			signers = signedDataParser.getSignerInfos();
			if (signers == null) {
				status.setCode(1011L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				return null;
			}
			Collection c = signers.getSigners();
			if (c != null && c.size() > 0) {
				int numberOfSigners = c.size();
				if (numberOfSigners < 0) {
					status.setCode(1030L);
					LogHelper.log(logger, status.getMessage(), Level.ERROR);
					return null;
				}
				result.setSignerCount(numberOfSigners);
				signerInfo = new SignerInfo[numberOfSigners];
				i = 0;
				SignerInformation signer;
				for (Iterator it = c.iterator(); it.hasNext(); signerInfo[i++] = buildSigner(
						signer, certsAndcrls))
					signer = (SignerInformation) it.next();

				result.setSigners(signerInfo);
				status.setCode(0L);
				return result;
			}
			status.setCode(1011L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			return null;
		} catch (CMSException cmsEx) {
			status.setCode(1031L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			LogHelper.log(logger, cmsEx.toString(), Level.ERROR);
			return null;
		} catch (NoSuchAlgorithmException noAlgoEx) {
			status.setCode(1032L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			LogHelper.log(logger, noAlgoEx.toString(), Level.ERROR);
			return null;
		} catch (NoSuchProviderException noProEx) {
			status.setCode(1033L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			LogHelper.log(logger, noProEx.toString(), Level.ERROR);
			return null;
		} catch (FileNotFoundException fileEx) {
			status.setCode(142L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			LogHelper.log(logger, fileEx.toString(), Level.ERROR);
			return null;
		} catch (IOException ioEx) {
			status.setCode(143L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			LogHelper.log(logger, ioEx.toString(), Level.ERROR);
			return null;
		} catch (Exception ex) {
			status.setCode(1038L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			LogHelper.log(logger, ex.toString(), Level.ERROR);
			return null;
		} finally {
			try {
				if (signedFileStream != null && buffer != null) {
					signedFileStream.close();
					buffer.close();
				}
				if (contFileStream != null && contBuffer != null) {
					contFileStream.close();
					contBuffer.close();
				}
				if (signedDataParser != null)
					signedDataParser.close();
			} catch (IOException fileEx1) {
				status.setCode(143L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				LogHelper.log(logger, fileEx1.toString(), Level.ERROR);
				return null;
			}
		}
	}

	/**
	 * Writes the embedded content of the signed file to fileName by parsing the file again from
	 * the start. It returns false with status 713 when the last verify found the content detached.
	 * The status is 1007 when the parser yields no content.
	 */
	public boolean extractContent(String fileName) {
		Security.addProvider(new BouncyCastleProvider());
		if (signedFilePath == null || signedFilePath.length() <= 0) {
			status.setCode(1003L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			return false;
		}
		if (fileName == null || fileName.length() <= 0) {
			status.setCode(525L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			return false;
		}
		CMSSignedDataParser signedDataParser = null;
		CMSTypedStream signedContent = null;
		FileInputStream signedFileStream = null;
		BufferedInputStream buffer = null;
		try {
			if (!result.isContentAttached()) {
				status.setCode(713L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				return false;
			}
			signedFileStream = new FileInputStream(signedFilePath);
			buffer = new BufferedInputStream(signedFileStream, 4096);
			try {
				signedDataParser = new CMSSignedDataParser(buffer);
			} catch (Exception ex) {
				status.setCode(1028L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				return false;
			}
			signedContent = signedDataParser.getSignedContent();
			if (signedContent == null) {
				status.setCode(1007L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				return false;
			}
			InputStream input = signedContent.getContentStream();
			if (input == null) {
				status.setCode(1007L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				return false;
			}
			// writeStream sets its own status code, so a false result is passed straight on.
			if (!writeStream(input, fileName)) {
				return false;
			}
		} catch (FileNotFoundException fileEx) {
			status.setCode(142L);
			LogHelper.log(logger, status.getMessage(), Level.ERROR);
			LogHelper.log(logger, fileEx.toString(), Level.ERROR);
			return false;
		} finally {
			try {
				if (buffer != null && signedFileStream != null) {
					signedFileStream.close();
					buffer.close();
				}
				if (signedDataParser != null)
					signedDataParser.close();
			} catch (IOException ioEx) {
				status.setCode(143L);
				LogHelper.log(logger, status.getMessage(), Level.ERROR);
				LogHelper.log(logger, ioEx.toString(), Level.ERROR);
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the stream to the named file in 4096-byte blocks until read returns -1. It then
	 * closes both streams. Status becomes 0 on success and 124 on any write or close error.
	 */
	private boolean writeStream(InputStream inputStream, String fileName) {
		if (inputStream == null) {
			status.setCode(1007L);
			LogHelper.log(logger, ResultCode.messageFor(1007L),
					Level.ERROR);
			return false;
		}
		if (fileName == null || fileName.length() <= 0) {
			status.setCode(122L);
			LogHelper.log(logger, ResultCode.messageFor(122L), Level.ERROR);
			return false;
		}
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(fileName);
			byte readBuffer[] = new byte[4096];
			int dataRead = 0;
			do{
				if ((dataRead = inputStream.read(readBuffer)) == -1)
					break;
				outputStream.write(readBuffer, 0, dataRead);
			}while(true);
			status.setCode(0L);
			LogHelper.log(logger, ResultCode.messageFor(0L), Level.INFO);
			return true;
		} catch (Exception ioex) {
			LogHelper.log(logger, ResultCode.messageFor(124L),
					Level.ERROR);
			LogHelper.log(logger, ioex.toString(), Level.ERROR);
			status.setCode(124L);
			return false;
		} finally {
			try {
				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} catch (Exception ioex) {
				LogHelper.log(logger, ResultCode.messageFor(124L),
						Level.ERROR);
				LogHelper.log(logger, ioex.toString(), Level.ERROR);
				status.setCode(124L);
				return false;
			}
		}
	}

	/**
	 * Parses both strings as X.500 names with X509Name and compares them with its equals. It
	 * returns 150 for null or empty input, 0 when equal and 1045 otherwise.
	 */
	public long compareNames(String subject, String signer) {
		if (subject == null || subject.length() <= 0) {
			LogHelper.log(logger, ResultCode.messageFor(150L), Level.ERROR);
			return 150L;
		}
		if (signer == null || signer.length() <= 0) {
			LogHelper.log(logger, ResultCode.messageFor(150L), Level.ERROR);
			return 150L;
		}
		X509Name subjectName = new X509Name(subject);
		if (subjectName == null) {
			LogHelper.log(logger, ResultCode.messageFor(150L), Level.ERROR);
			return 150L;
		}
		X509Name signerName = new X509Name(signer);
		if (signerName == null) {
			LogHelper.log(logger, ResultCode.messageFor(150L), Level.ERROR);
			return 150L;
		}
		if (subjectName.equals(signerName)) {
			LogHelper.log(logger, ResultCode.messageFor(0L), Level.INFO);
			return 0L;
		} else {
			LogHelper.log(logger, ResultCode.messageFor(1045L), Level.ERROR);
			return 1045L;
		}
	}

	public long getPolicyType(java.security.cert.X509Certificate certificate,
			ByteData oids) {
		byte ASN1Policies[] = null;
		String str = null;
		String OID = "2.5.29.32";
		ASN1Policies = certificate.getExtensionValue(OID);
		if (ASN1Policies == null) {
			LogHelper.log(logger, ResultCode.messageFor(150L),
					Level.ERROR);
			return 150L;
		}
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(ASN1Policies);
			// getExtensionValue returns the extension value wrapped in an OCTET STRING, so that
			// wrapper is decoded first and its contents are decoded again.
			ASN1InputStream aIn = new ASN1InputStream(bIn);
			DEROctetString subjectPoliciesOctets = (DEROctetString) aIn
					.readObject();
			ByteArrayInputStream byteIn = new ByteArrayInputStream(
					subjectPoliciesOctets.getOctets());
			aIn = new ASN1InputStream(byteIn);
			DERObject policies = aIn.readObject();
			str = policies.toString();
			// Matching is by substring on the decoded structure's text and in the fixed order
			// shown, so text containing "2.16.356.100.2.10" would also match the first OID.
			if (str.contains("2.16.356.100.2.1")) {
				oids.setBytes("2.16.356.100.2.1".getBytes());
				LogHelper.log(logger, ResultCode.messageFor(0L), Level.INFO);
				return 0L;
			}
			if (str.contains("2.16.356.100.2.2")) {
				oids.setBytes("2.16.356.100.2.2".getBytes());
				LogHelper.log(logger, ResultCode.messageFor(0L), Level.INFO);
				return 0L;
			}
			if (str.contains("2.16.356.100.2.3")) {
				oids.setBytes("2.16.356.100.2.3".getBytes());
				LogHelper.log(logger, ResultCode.messageFor(0L), Level.INFO);
				return 0L;
			} else {
				LogHelper.log(logger, ResultCode.messageFor(1046L),
						Level.ERROR);
				return 1046L;
			}
		} catch (Exception ex) {
			LogHelper.log(logger, ResultCode.messageFor(1046L),
					Level.ERROR);
			LogHelper.log(logger, ex.toString(), Level.ERROR);
			return 1046L;
		}
	}

}
