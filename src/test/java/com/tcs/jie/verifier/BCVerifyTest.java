/*
 * Generates an RSA CA and a signer certificate once with Bouncy Castle, then signs "hello world"
 * as CMS data with attached or detached content. Each test feeds the result to the verifier as
 * bytes or temporary files and checks results, status codes and the helper methods. The class
 * setup installs the CA as the only shared CA certificate, so every test relies on it. The test
 * for a foreign signer also expects the class-path trust policy to be T.
 */
package com.tcs.jie.verifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tcs.jie.utils.CertChainBuilder;

import unnamed.ByteData;
import unnamed.SignatureVerifier;
import unnamed.TrustPolicy;
import unnamed.VerifyException;

public class BCVerifyTest {

	private static final String CA = "CN=Test CA, O=TCS, C=IN";
	private static final String ALICE = "CN=Alice, O=TCS, C=IN";
	private static final byte CONTENT[] = "hello world".getBytes();
	/**
	 * 24 × 60 × 60 × 1000 milliseconds make one day.
	 */
	private static final long DAY = 86400000L;
	private static KeyPair caKeys;
	private static KeyPair aliceKeys;
	private static X509Certificate caCert;
	private static X509Certificate aliceCert;
	/**
	 * Incremented before each certificate is made, so the CA gets serial 1, Alice 2, and later
	 * certificates higher numbers.
	 */
	private static long serial;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs once for the class. The provider must be registered before the "BC" lookups in
	 * certificate and sign, and the CA list set here is shared by every test.
	 */
	@BeforeClass
	public static void makeCertificates() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		caKeys = keys();
		aliceKeys = keys();
		// Subject equals issuer and the CA signs with its own key, so buildChain stops at it.
		caCert = certificate(CA, caKeys, CA, caKeys.getPrivate(), 1, null);
		// Only Alice carries a policy OID, the one readsCcaClass expects back.
		aliceCert = certificate(ALICE, aliceKeys, CA, caKeys.getPrivate(), 1, "2.16.356.100.2.2");
		VerifyParams.setCaCertificates(new ArrayList(Collections.singletonList(caCert)));
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/**
	 * Validity starts two days back and ends the given number of days ahead: with 1 the
	 * certificate is valid for another day, and with -1 it expired a day ago. The policy extension
	 * is added only when an OID is given.
	 */
	private static X509Certificate certificate(String subject, KeyPair subjectKeys,
			String issuer, PrivateKey issuerKey, long days, String policy) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(++serial));
		generator.setSubjectDN(new X500Principal(subject));
		generator.setIssuerDN(new X500Principal(issuer));
		generator.setNotBefore(new Date(System.currentTimeMillis() - 2 * DAY));
		generator.setNotAfter(new Date(System.currentTimeMillis() + days * DAY));
		generator.setPublicKey(subjectKeys.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		if (policy != null)
			generator.addExtension(X509Extensions.CertificatePolicies, false,
					new DERSequence(new PolicyInformation(new DERObjectIdentifier(policy))));
		return generator.generate(issuerKey, "BC");
	}

	/**
	 * Signs with SHA-256 and embeds the signer's certificate in the CMS data; attached decides
	 * whether the content is encapsulated or left detached.
	 */
	private static byte[] sign(byte content[], KeyPair keys, X509Certificate cert,
			boolean attached) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSigner(keys.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_SHA256);
		generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(cert)), "BC"));
		return generator.generate(new CMSProcessableByteArray(content), attached, "BC").getEncoded();
	}

	/**
	 * The boolean returned by initialize is ignored; the tests check the status after verify
	 * instead.
	 */
	private static SignatureVerifier verifier(VerifyParams params) {
		SignatureVerifier verifier = VerifierFactory.getVerifier();
		verifier.initialize(params);
		return verifier;
	}

	private static VerifyParams bytes(byte signed[], byte content[]) {
		VerifyParams params = new VerifyParams();
		params.setSignedData(new ByteData(signed));
		if (content != null)
			params.setContentData(new ByteData(content));
		return params;
	}

	/**
	 * An instance method because it needs the TemporaryFolder rule, which gives each test fresh
	 * files and removes them afterwards.
	 */
	private VerifyParams files(byte signed[], byte content[]) throws Exception {
		VerifyParams params = new VerifyParams();
		params.setSignedFilePath(Files.write(folder.newFile().toPath(), signed).toString());
		if (content != null)
			params.setContentFilePath(Files.write(folder.newFile().toPath(), content).toString());
		return params;
	}

	@Test
	public void verifiesSignedBytesWithAttachedContent() throws Exception {
		VerifyParams params = bytes(sign(CONTENT, aliceKeys, aliceCert, true), null);
		SignatureVerifier verifier = verifier(params);
		VerificationResult result = verifier.verify();
		assertEquals(0L, verifier.getStatus().getCode());
		assertTrue(result.isSigned() && result.isContentAttached());
		assertArrayEquals(CONTENT, result.getContent().getBytes());
		assertEquals(1, result.getSignerCount());
		SignerInfo signer = result.getSigners()[0];
		assertTrue(signer.isVerified());
		assertEquals(aliceCert.getSubjectX500Principal(), signer.getSubject());
		assertEquals(caCert, signer.getIssuerCertificate());
		// Alice plus the CA give a chain of length 2.
		assertEquals(2, signer.getCertificateChain().size());
		assertEquals("1.2.840.113549.1.9.5", signer.getAttributes()[0].getOid());
	}

	@Test
	public void verifiesSignedBytesWithDetachedContentAndSuffix() throws Exception {
		// The signature covers "hello world__ref" while only "hello world" is given, and the test
		// expects the suffix "ref" to make them match.
		VerifyParams params = bytes(sign("hello world__ref".getBytes(), aliceKeys, aliceCert, false), CONTENT);
		params.setContentSuffix("ref");
		VerificationResult result = verifier(params).verify();
		assertFalse(result.isContentAttached());
		assertTrue(result.getSigners()[0].isVerified());
	}

	@Test
	public void verifiesSignatureFileWithAttachedContent() throws Exception {
		VerificationResult result = verifier(files(sign(CONTENT, aliceKeys, aliceCert, true), null)).verify();
		assertTrue(result.isContentAttached());
		assertTrue(result.getSigners()[0].isVerified());
	}

	@Test
	public void verifiesDetachedSignatureFile() throws Exception {
		VerificationResult result = verifier(files(sign(CONTENT, aliceKeys, aliceCert, false), CONTENT)).verify();
		assertFalse(result.isContentAttached());
		assertTrue(result.getSigners()[0].isVerified());
	}

	@Test
	public void extractsAttachedContent() throws Exception {
		SignatureVerifier verifier = verifier(files(sign(CONTENT, aliceKeys, aliceCert, true), null));
		verifier.verify();
		File out = new File(folder.getRoot(), "content.txt");
		assertTrue(verifier.extractContent(out.getPath()));
		assertArrayEquals(CONTENT, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void comparesTwoSpellingsOfOneName() {
		// Case and spacing differ, yet the names compare equal with code 0.
		assertEquals(0L, VerifierFactory.getVerifier().compareNames(ALICE, "cn=alice,o=tcs,c=in"));
	}

	@Test
	public void readsCcaClass() {
		ByteData oids = new ByteData();
		assertEquals(0L, VerifierFactory.getVerifier().getPolicyType(aliceCert, oids));
		assertEquals("2.16.356.100.2.2", new String(oids.getBytes()));
	}

	@Test
	public void alteredContentLeavesSignerNotVerified() throws Exception {
		// The signature covers "hello world" but "hello there" is supplied, so a result still
		// comes back with the signer unverified.
		VerificationResult result = verifier(bytes(sign(CONTENT, aliceKeys, aliceCert, false),
				"hello there".getBytes())).verify();
		assertFalse(result.getSigners()[0].isVerified());
	}

	@Test
	public void signerOfAnotherCaFailsUnderPolicyT() throws Exception {
		KeyPair otherKeys = keys();
		// Bob's certificate names Other CA as issuer but is signed with Bob's own key and is not
		// in the CA list. Under policy T, verify therefore returns null and the status is 1038.
		X509Certificate bob = certificate("CN=Bob", otherKeys, "CN=Other CA", otherKeys.getPrivate(), 1, null);
		VerifyParams params = bytes(sign(CONTENT, otherKeys, bob, true), null);
		assertNull(verifier(params).verify());
		assertEquals("T", TrustPolicy.getPolicyCode());
		assertEquals(1038L, params.getStatus().getCode());
	}

	@Test
	public void verifyReportsBadInput() throws Exception {
		byte detached[] = sign(CONTENT, aliceKeys, aliceCert, false);
		// Expected codes in order: non-CMS bytes give 1028, detached bytes without content give
		// 1041, the same given as files give 1041, and a signed file that was never written gives
		// 142.
		VerifyParams cases[] = { bytes("not cms".getBytes(), null), bytes(detached, null),
				files(detached, null), new VerifyParams() };
		cases[3].setSignedFilePath(new File(folder.getRoot(), "missing.p7s").getPath());
		long expected[] = { 1028L, 1041L, 1041L, 142L };
		for (int i = 0; i < cases.length; i++) {
			assertNull(verifier(cases[i]).verify());
			assertEquals(expected[i], cases[i].getStatus().getCode());
		}
	}

	@Test
	public void extractContentNeedsAFileName() throws Exception {
		VerifyParams params = files(sign(CONTENT, aliceKeys, aliceCert, true), null);
		SignatureVerifier verifier = verifier(params);
		verifier.verify();
		// An empty file name makes extraction fail with 525.
		assertFalse(verifier.extractContent(""));
		assertEquals(525L, params.getStatus().getCode());
	}

	@Test
	public void compareNamesReportsDifferentAndEmptyNames() {
		SignatureVerifier verifier = VerifierFactory.getVerifier();
		// Different names give 1045, and an empty name gives 150.
		assertEquals(1045L, verifier.compareNames(ALICE, "CN=Bob, O=TCS, C=IN"));
		assertEquals(150L, verifier.compareNames("", ALICE));
	}

	@Test
	public void policyTypeReportsMissingAndOtherPolicies() throws Exception {
		SignatureVerifier verifier = VerifierFactory.getVerifier();
		assertEquals(150L, verifier.getPolicyType(caCert, new ByteData()));
		X509Certificate other = certificate("CN=Carol", aliceKeys, CA, caKeys.getPrivate(), 1, "1.2.3.4");
		assertEquals(1046L, verifier.getPolicyType(other, new ByteData()));
	}

	@Test
	public void chainEndsAtARootOrIsNull() throws Exception {
		ArrayList cas = VerifyParams.getCaCertificates();
		// The chain runs from Alice to the self-signed CA.
		assertArrayEquals(new X509Certificate[] { aliceCert, caCert }, CertChainBuilder.buildChain(aliceCert, cas));
		KeyPair otherKeys = keys();
		// Dan names the CA as issuer but is signed with his own key, so no listed certificate
		// verifies him and the result is null.
		assertNull(CertChainBuilder.buildChain(certificate("CN=Dan", otherKeys, CA, otherKeys.getPrivate(), 1, null), cas));
	}

	/**
	 * With days set to -1, notAfter lies a day in the past, so checkValidity inside checkChainD
	 * throws.
	 */
	@Test(expected = VerifyException.class)
	public void policyDRejectsExpiredCertificate() throws Exception {
		TrustPolicy.checkChainD(certificate("CN=Eve", aliceKeys, CA, caKeys.getPrivate(), -1, null), null);
	}
}
