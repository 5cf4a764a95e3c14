/*
 * Holds the trust policy as static state: refresh loads a policy code from the class-path
 * properties file. checkChainT rejects a missing or empty chain, and checkChainD checks that the
 * certificate and each chain member are within their validity dates at the current time. Both
 * checks log and throw VerifyException on failure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The trust policy, read from trustpolicy.properties on the class path:
 * T, the signer needs a chain to a CA certificate; D, the certificates must
 * be within their validity dates.
 */
public class TrustPolicy {

	private static Logger logger = Logger.getLogger(TrustPolicy.class);
	/**
	 * Stays 0 until refresh loads the file, and a failed load leaves both fields as they were.
	 */
	private static int state;
	private static String policyCode;

	public static int getState() {
		return state;
	}

	public static String getPolicyCode() {
		return policyCode;
	}

	public static void refresh() {
		InputStream in = TrustPolicy.class
				.getResourceAsStream("/trustpolicy.properties");
		if (in == null) {
			LogHelper.log(logger, "trustpolicy.properties not found", Level.ERROR);
			return;
		}
		Properties settings = new Properties();
		try {
			settings.load(in);
			in.close();
			// Null when the file has no policy key.
			policyCode = settings.getProperty("policy");
			state = -100;
		} catch (IOException ioEx) {
			LogHelper.log(logger, ioEx.toString(), Level.ERROR);
		}
	}

	public static void checkChainT(X509Certificate cert,
			X509Certificate chain[]) throws VerifyException {
		if (chain == null || chain.length <= 0) {
			String errMsg = "No chain to a trusted CA certificate";
			LogHelper.log(logger, errMsg, Level.ERROR);
			throw new VerifyException(errMsg);
		}
	}

	public static void checkChainD(X509Certificate cert,
			X509Certificate chain[]) throws VerifyException {
		checkDates(cert);
		// With a null chain only the certificate itself is checked.
		if (chain != null)
			for (int i = 0; i < chain.length; i++)
				checkDates(chain[i]);
	}

	private static void checkDates(X509Certificate cert)
			throws VerifyException {
		if (cert == null)
			return;
		try {
			// Throws a CertificateException subclass when the current time is past notAfter or
			// before notBefore, so a certificate whose notAfter was a day ago fails here.
			cert.checkValidity();
		} catch (CertificateException certEx) {
			LogHelper.log(logger, certEx.toString(), Level.ERROR);
			throw new VerifyException(certEx.toString());
		}
	}
}
