/*
 * Unchecked exception for a connector that cannot be found, with the four usual RuntimeException
 * constructor forms that pass straight to the superclass.
 */
package ru.alrevia.platform.services.runtime.exceptions;

public class ConnectorNotFound
extends RuntimeException {
	/**
	 * Fixed serial version so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public ConnectorNotFound() {}

	public ConnectorNotFound(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace){
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ConnectorNotFound(String message, Throwable cause){
		super(message, cause);
	}

	public ConnectorNotFound(String message) {
		super(message);
	}

	public ConnectorNotFound(Throwable cause){
		super(cause);
	}

}
