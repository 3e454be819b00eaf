/*
 * Reports a missing mapper with the id in brackets, e.g. "Data mapper not found: [crm]".
 */
package ru.alrevia.platform.modules.datamapper.exceptions;

public class DataMapperNotFoundException extends DataMapperException {

	private static final long serialVersionUID = 1L;

	public DataMapperNotFoundException(String id) {
		super(String.format("Data mapper not found: [%s]", id));
	}

}
