/*
 * Reports a keystore whose URL is not defined; the message reads "Keystore [id]: URL not defined".
 */
package ru.alrevia.security.keystore.runtime;

public class AlreviaKeystoreUrlNotDefinedException extends AlreviaKeystoreException {

	private static final long serialVersionUID = 1L;

	public AlreviaKeystoreUrlNotDefinedException(String keystoreId) {
		super(keystoreId);
	}

	@Override
	protected String getDetails() {
		return "URL not defined";
	}
	
	
}
