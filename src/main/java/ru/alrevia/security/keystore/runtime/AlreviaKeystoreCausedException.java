/*
 * Exception that wraps an underlying throwable; its details report the cause's class name and
 * message after the keystore id prefix.
 */
package ru.alrevia.security.keystore.runtime;

public class AlreviaKeystoreCausedException extends AlreviaKeystoreException {

	private static final long serialVersionUID = 1L;

	public AlreviaKeystoreCausedException(String keystoreId, Throwable t) {
		super(keystoreId, t);
	}

	@Override
	protected String getDetails() {
		return String.format("exception [%s] is thrown: [%s]", 
				getCause().getClass().getName(), getCause().getMessage());
	}
}
