/*
 * Base keystore exception: getMessage builds "Keystore [id]: details" from the stored id and
 * getDetails, which subclasses override to describe their failure; keystoreId starts as
 * "undefined", but each constructor overwrites it.
 */
package ru.alrevia.security.keystore.runtime;

public class AlreviaKeystoreException extends Exception {

	private static final long serialVersionUID = 1L;

	protected String keystoreId = "undefined";
	
	public AlreviaKeystoreException(String keystoreId) {
		setKeystoreId(keystoreId);
	}

	public AlreviaKeystoreException(String keystoreId, Throwable t) {
		super(t);
		setKeystoreId(keystoreId);
	}
	
	public String getKeystoreId() {
		return keystoreId;
	}

	public void setKeystoreId(String keystoreId) {
		this.keystoreId = keystoreId;
	}

	@Override
	public String getMessage() {
		return String.format("Keystore [%s]: %s", getKeystoreId(), getDetails());
	}
	
	protected String getDetails() {
		return "unknown error";
	}
	
}
