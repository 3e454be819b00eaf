/*
 * Checked exception for data mapper operations, built with a message and optionally a cause.
 */
package ru.alrevia.platform.modules.datamapper.exceptions;

public class DataMapperException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataMapperException(String message) {
		super(message);
	}

	public DataMapperException(String message, Throwable cause) {
		super(message, cause);
	}

}
