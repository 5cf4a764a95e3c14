/*
 * Checked exception whose message says why a trust-policy check failed.
 */
package unnamed;

public class VerifyException extends Exception {

	public VerifyException(String message) {
		super(message);
	}
}
