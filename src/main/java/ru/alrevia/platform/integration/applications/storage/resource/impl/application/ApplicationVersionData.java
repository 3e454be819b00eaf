package ru.alrevia.platform.integration.applications.storage.resource.impl.application;

import java.util.List;

/**
 * Saved as ".version": the version number and its revision numbers.
 */
public class ApplicationVersionData {

	String versionNumber;
	List<String> revisions;

	public ApplicationVersionData(String versionNumber) {
		this.versionNumber = versionNumber;
	}
}
