/*
 * A verifier is initialized with its parameters, then verify runs, and extractContent works on
 * what verify read. compareNames and getPolicyType return result codes, with 0 meaning success.
 */
package unnamed;

import java.security.cert.X509Certificate;

import com.tcs.jie.utils.ResultCode;
import com.tcs.jie.verifier.VerificationResult;
import com.tcs.jie.verifier.VerifyParams;

public interface SignatureVerifier {

	boolean initialize(VerifyParams params);

	VerificationResult verify();

	boolean extractContent(String fileName);

	long compareNames(String subject, String signer);

	long getPolicyType(X509Certificate certificate, ByteData oids);

	ResultCode getStatus();
}
