/*
 * Loads one CA certificate from the second argument and verifies the signature file named by the
 * first argument, using detached content from an optional third argument. It then prints the
 * status and, for each signer, its subject, verification flag, chain length, signing time and
 * certificate policy class. The CA list is stored statically on VerifyParams before the verifier
 * is built and initialized. The program exits with code 1 when verify returns no result.
 */
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import com.tcs.jie.verifier.SignerInfo;
import com.tcs.jie.verifier.VerificationResult;
import com.tcs.jie.verifier.VerifierFactory;
import com.tcs.jie.verifier.VerifyParams;

import unnamed.AttributeInfo;
import unnamed.ByteData;
import unnamed.SignatureVerifier;

/**
 * Verifies a signature file against one CA certificate:
 * java -cp "target/classes:target/lib/*" examples/VerifySignature.java SIGNATURE CA-CERT [CONTENT]
 */
public class VerifySignature {

	public static void main(String args[]) throws Exception {
		ArrayList caCertificates = new ArrayList();
		try (FileInputStream in = new FileInputStream(args[1])) {
			caCertificates.add(CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		// The CA list is static, so it applies to every VerifyParams in the process, not only to
		// params.
		VerifyParams.setCaCertificates(caCertificates);
		VerifyParams params = new VerifyParams();
		params.setSignedFilePath(args[0]);
		if (args.length > 2)
			params.setContentFilePath(args[2]);
		SignatureVerifier verifier = VerifierFactory.getVerifier();
		verifier.initialize(params);
		VerificationResult result = verifier.verify();
		System.out.println("status " + params.getStatus().getCode() + ": " + params.getStatus().getMessage());
		// A null result means verification did not complete, and the status printed above carries
		// the reason, such as 1041 when a detached signature is given no content.
		if (result == null)
			System.exit(1);
		SignerInfo signers[] = result.getSigners();
		for (int i = 0; i < signers.length; i++) {
			SignerInfo signer = signers[i];
			String signingTime = null;
			AttributeInfo attributes[] = signer.getAttributes();
			// Attributes may be null, so the loop guards on that. 1.2.840.113549.1.9.5 is the PKCS
			// #9 signing-time OID, and if it appears more than once the last match wins.
			for (int j = 0; attributes != null && j < attributes.length; j++)
				if ("1.2.840.113549.1.9.5".equals(attributes[j].getOid()))
					signingTime = attributes[j].getValue();
			ByteData oids = new ByteData();
			long policy = verifier.getPolicyType(signer.getCertificate(), oids);
			System.out.println("signer " + (i + 1) + ": " + signer.getSubject());
			System.out.println("  verified: " + signer.isVerified());
			System.out.println("  chain length: " + (signer.getCertificateChain() == null ? 0 : signer.getCertificateChain().size()));
			System.out.println("  signing time: " + signingTime);
			// A policy result of 0 means the verifier wrote the policy OID text into oids, as in
			// 2.16.356.100.2.2. Any other value, such as 150 for a certificate with no policy
			// extension, is printed instead.
			System.out.println("  certificate class: " + (policy == 0L ? new String(oids.getBytes()) : "none (" + policy + ")"));
		}
	}
}
