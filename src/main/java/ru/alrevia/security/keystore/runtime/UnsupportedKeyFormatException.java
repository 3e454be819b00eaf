/*
 * Reports key content that could not be accepted; the details echo the full rejected content in
 * brackets.
 */
package ru.alrevia.security.keystore.runtime;

public class UnsupportedKeyFormatException extends AlreviaKeystoreException {

	String keyContent;
	
	public UnsupportedKeyFormatException(String keystoreId, String keyContent) {
		super(keystoreId);
		this.keyContent = keyContent;
	}

	@Override
	protected String getDetails() {
		return String.format("unsupported key format: [%s]", keyContent);
	}
	
}
