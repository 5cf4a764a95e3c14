/*
 * Maps numeric verifier result codes to fixed English messages through one static table. Each
 * instance wraps a single mutable code that verifiers set and callers read back together with its
 * message. Unlisted codes produce a generic message rather than null.
 */
package com.tcs.jie.utils;

import java.util.Hashtable;

public class ResultCode {

	/**
	 * The puts below box their keys as Long, so lookups must also pass a long; an int key would
	 * box to Integer and never match.
	 */
	private static Hashtable messages = new Hashtable();
	/**
	 * Starts at 0, which maps to Success, so a fresh status reads as success until a verifier sets
	 * another code.
	 */
	private long code;

	static {
		messages.put(0L, "Success");
		messages.put(122L, "Output file name is empty");
		messages.put(124L, "Error while writing the output file");
		messages.put(142L, "File not found");
		messages.put(143L, "Error while reading or closing a file");
		messages.put(150L, "Required value is missing");
		messages.put(525L, "File name for the extracted content is empty");
		messages.put(713L, "Content is not attached to the signature");
		messages.put(715L, "Content is attached to the signature");
		messages.put(716L, "No signed attributes in the signature");
		messages.put(717L, "Signing time attribute not present");
		messages.put(718L, "Document name attribute not present");
		messages.put(719L, "Document description attribute not present");
		messages.put(1003L, "No signed data or signed file given");
		messages.put(1007L, "No signed content in the signature");
		messages.put(1009L, "Issuer certificate not found among the CA certificates");
		messages.put(1011L, "No signer information in the signature");
		messages.put(1028L, "Data is not a valid CMS signature");
		messages.put(1029L, "No certificates in the signature or given");
		messages.put(1030L, "Invalid number of signers");
		messages.put(1031L, "Error while processing the CMS signature");
		messages.put(1032L, "Algorithm not supported");
		messages.put(1033L, "Crypto provider not available");
		messages.put(1034L, "Signer issuer not found");
		messages.put(1035L, "Signer serial number is invalid");
		messages.put(1036L, "Error while verifying the signer's signature");
		messages.put(1038L, "Signature verification failed");
		messages.put(1041L, "Content of the detached signature not given");
		messages.put(1045L, "Names do not match");
		messages.put(1046L, "Certificate policy is not a CCA class");
		messages.put(2001L, "Trust policy not configured");
	}

	public static String messageFor(long code) {
		String message = (String) messages.get(code);
		// For example, messageFor(999) returns "Unknown result code 999".
		return message != null ? message : "Unknown result code " + code;
	}

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public String getMessage() {
		return messageFor(code);
	}
}
