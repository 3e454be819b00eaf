package ru.alrevia.platform.integration.applications.storage.resource.impl.application;

import java.util.List;

/**
 * Saved as ".application": the name and the imported version numbers.
 */
public class ApplicationData {

	String name;
	List<String> versions;

	public ApplicationData(String name) {
		this.name = name;
	}
}
