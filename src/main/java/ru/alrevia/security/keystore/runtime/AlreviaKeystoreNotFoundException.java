/*
 * Reports that no keystore exists for the id; its details read "not found".
 */
package ru.alrevia.security.keystore.runtime;

public class AlreviaKeystoreNotFoundException extends AlreviaKeystoreException {

	public AlreviaKeystoreNotFoundException(String keystoreId) {
		super(keystoreId);
	}
	
	@Override
	protected String getDetails() {
		return "not found";
	}

}
